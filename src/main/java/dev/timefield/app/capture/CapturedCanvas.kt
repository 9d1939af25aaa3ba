package dev.timefield.app.capture

/**
 * One captured canvas frame: a width x height pixel grid as tightly-packed RGBA bytes (4 bytes per pixel).
 */
class CapturedCanvas(
    val width: Int,
    val height: Int,
    /** Tightly-packed RGBA, size == width*height*4. */
    val rgba: ByteArray,
) {
    init {
        // For example, a 2x3 canvas needs 2*3*4 = 24 bytes, and any other size throws.
        require(rgba.size == width * height * 4) { "rgba size must be w*h*4" }
    }
}
