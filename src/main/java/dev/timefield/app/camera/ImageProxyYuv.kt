package dev.timefield.app.camera

import androidx.camera.core.ImageProxy
import dev.timefield.app.sonify.CropRect
import dev.timefield.app.sonify.YuvPlanes
import java.nio.ByteBuffer

/** Copies an [ImageProxy] 3-plane YUV_420_888 frame into the dependency-free [YuvPlanes] the DSP
 *  samples, together with the Y/UV strides and the crop rectangle.
 */
fun ImageProxy.toYuvPlanes(): YuvPlanes {
    // In YUV_420_888, plane 0 is Y, plane 1 is U and plane 2 is V.
    val yP = planes[0]; val uP = planes[1]; val vP = planes[2]
    val crop = cropRect
    return YuvPlanes(
        y = yP.buffer.toByteArray(),
        u = uP.buffer.toByteArray(),
        v = vP.buffer.toByteArray(),
        yRowStride = yP.rowStride,
        uvRowStride = uP.rowStride,
        uvPixelStride = uP.pixelStride,
        width = width, height = height,
        cropRect = CropRect(crop.left, crop.top, crop.width(), crop.height()),
    )
}

/** Copy the buffer's remaining bytes into a ByteArray without moving its position. */
private fun ByteBuffer.toByteArray(): ByteArray {
    val dup = duplicate() // leave the analyzer's buffer untouched
    // Only the bytes between position and limit are copied.
    val out = ByteArray(dup.remaining())
    dup.get(out)
    return out
}
