package dev.timefield.app.capture

/**
 * Pixel fixes applied to a captured RGBA buffer before it is encoded.
 */
object PixelOps {

    /**
     * Flips rows in place so bottom-up output becomes top-down. Each row
     * is `width * 4` bytes (RGBA) with no alignment padding.
     */
    fun flipRowsInPlace(rgba: ByteArray, width: Int, height: Int) {
        val rowBytes = width * 4
        val tmp = ByteArray(rowBytes)
        var top = 0
        var bottom = (height - 1) * rowBytes
        // Stops at the middle row, which stays in place for odd heights, e.g. height 5 swaps 0↔4
        // and 1↔3. Height 0 or 1 does nothing.
        while (top < bottom) {
            System.arraycopy(rgba, top, tmp, 0, rowBytes)
            System.arraycopy(rgba, bottom, rgba, top, rowBytes)
            System.arraycopy(tmp, 0, rgba, bottom, rowBytes)
            top += rowBytes
            bottom -= rowBytes
        }
    }

    /** Forces alpha = 255 on every pixel. */
    fun forceOpaque(rgba: ByteArray) {
        // Offset 3 is the first alpha byte; stepping by 4 touches only A in each RGBA pixel.
        var i = 3
        while (i < rgba.size) {
            rgba[i] = 0xFF.toByte()
            i += 4
        }
    }
}
