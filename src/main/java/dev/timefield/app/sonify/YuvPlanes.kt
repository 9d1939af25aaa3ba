package dev.timefield.app.sonify

/**
 * One camera frame's luminance + chrominance planes plus the crop region
 * to process.
 *
 * - [y]: `Y` plane bytes — one luminance byte per pixel, unsigned. [yRowStride]
 *   is the byte stride between rows in this buffer.
 * - [u], [v]: `U` / `V` plane bytes. [uvRowStride] / [uvPixelStride] describe
 *   how to address the chroma samples.
 * - [width], [height]: full-frame dimensions in pixels. Crop rect is in
 *   these coordinates.
 */
class YuvPlanes(
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
    val yRowStride: Int,
    val uvRowStride: Int,
    val uvPixelStride: Int,
    val width: Int,
    val height: Int,
    val cropRect: CropRect,
)
