package dev.timefield.app.camera.offline

import android.media.MediaFormat

/**
 * BT.601/BT.709 YUV to ARGB in 8-bit fixed point.
 */
@Suppress("MagicNumber") // BT.601/BT.709 integer coefficients are the named constants.
class YuvMatrix private constructor(
    private val cy: Int,
    private val yOff: Int,
    private val crv: Int,
    private val cgu: Int,
    private val cgv: Int,
    private val cbu: Int,
) {
    /** Packed 0xAARRGGBB from 8-bit Y/U/V samples. */
    fun argb(y: Int, u: Int, v: Int): Int {
        // Limited-range white: (235 - 16) * 298 = 65262, which shifted right by 8 gives 254.
        val c = (y - yOff) * cy
        // Chroma is centred on 128, so neutral U/V adds no colour.
        val d = u - 128
        val e = v - 128
        val r = clamp(c + crv * e)
        val g = clamp(c - cgu * d - cgv * e)
        val b = clamp(c + cbu * d)
        // Alpha is always opaque.
        return 0xFF shl 24 or (r shl 16) or (g shl 8) or b
    }

    /**
     * Shifting removes the 8-bit fixed-point scale; out-of-gamut sums are clipped to 0..255.
     */
    private fun clamp(v: Int): Int = (v shr ITU_SHIFT).coerceIn(0, 255)

    companion object {
        private const val ITU_SHIFT = 8

        // Limited-range (16..235) video luma scaling: 255/219 in 8-bit fixed point.
        private val BT601_LIMITED = YuvMatrix(298, 16, 409, 100, 208, 516)
        private val BT709_LIMITED = YuvMatrix(298, 16, 459, 55, 136, 541)

        // Full-range conversion (luma 0..255) for KEY_COLOR_RANGE_FULL sources.
        private val BT601_FULL = YuvMatrix(256, 0, 359, 88, 183, 454)
        private val BT709_FULL = YuvMatrix(256, 0, 403, 48, 120, 475)

        /**
         * Picks the matrix from the format's color range and standard. Unspecified gives
         * BT.601 limited.
         */
        fun forFormat(format: MediaFormat): YuvMatrix {
            // A missing key counts as limited range.
            val full = format.containsKey(MediaFormat.KEY_COLOR_RANGE) &&
                format.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL
            val bt709 = format.containsKey(MediaFormat.KEY_COLOR_STANDARD) &&
                format.getInteger(MediaFormat.KEY_COLOR_STANDARD) == MediaFormat.COLOR_STANDARD_BT709
            // Standard is checked first; every standard other than BT.709 uses BT.601
            // coefficients.
            return when {
                bt709 -> if (full) BT709_FULL else BT709_LIMITED
                full -> BT601_FULL
                else -> BT601_LIMITED
            }
        }
    }
}
