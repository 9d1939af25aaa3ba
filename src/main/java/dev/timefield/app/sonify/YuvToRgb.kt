package dev.timefield.app.sonify

/**
 * BT.601 full-range YUV → RGB conversion.
 *
 * This is the "full-range" variant (Y in [0, 1], U/V centred at 0.5).
 *
 * Allocation-free: writes RGB into a caller-supplied scratch array of
 * size 3.
 */
object YuvToRgb {

    /**
     * Convert one sample.
     *
     * @param y luma in [0, 1].
     * @param u chroma blue-difference, in [0, 1] with 0.5 = neutral.
     * @param v chroma red-difference, in [0, 1] with 0.5 = neutral.
     * @param out caller-supplied scratch of size 3; receives R, G, B in
     *   [0, 1], clamped.
     */
    fun convert(y: Float, u: Float, v: Float, out: FloatArray) {
        // Shifting by 0.5 makes neutral chroma zero, so u = v = 0.5 gives R = G = B = y.
        val cb = u - 0.5f
        val cr = v - 0.5f
        // BT.601 / ITU-R:
        //   R = Y + 1.402   * Cr
        //   G = Y - 0.344136 * Cb - 0.714136 * Cr
        //   B = Y + 1.772   * Cb
        out[0] = (y + 1.402f * cr).coerceIn(0f, 1f)
        // In-range inputs can still leave [0, 1]. For example, y = 1 and v = 1 give R = 1.701, so
        // each channel is clamped.
        out[1] = (y - 0.344136f * cb - 0.714136f * cr).coerceIn(0f, 1f)
        out[2] = (y + 1.772f * cb).coerceIn(0f, 1f)
    }
}
