package dev.timefield.app.engine

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Turns a CanvasResolution into the final accumulate canvas dimensions. The dimensions follow the
// input's aspect ratio in display orientation: a 90/270 degree rotation swaps width and height.
object CanvasResolver {
    fun resolve(res: CanvasResolution, inputWidth: Int, inputHeight: Int, rotationDegrees: Int, maxTextureSize: Int): CanvasDims {
        // Only exactly 90 or 270 swaps the sides; any other value, such as -90, counts as
        // unrotated.
        val portrait = rotationDegrees == 90 || rotationDegrees == 270
        val dispW = if (portrait) inputHeight else inputWidth
        val dispH = if (portrait) inputWidth else inputHeight
        if (dispW <= 0 || dispH <= 0) return CanvasDims(0, 0) // never divide by zero below
        val nativeLong = maxOf(dispW, dispH)
        // Never upscale: min(requested cap, native long edge, GPU ceiling). A target equal to the
        // native long edge keeps the input dimensions unscaled.
        val target = min(res.longEdgePx.takeIf { it != 0 } ?: nativeLong, min(nativeLong, maxTextureSize)).coerceAtLeast(1)
        // When maxTextureSize is below the native long edge, the scaled path runs and coerceIn
        // keeps each side within it.
        if (target == nativeLong) return CanvasDims(width = dispW, height = dispH)
        val scale = target.toFloat() / nativeLong
        return CanvasDims(
            width = (dispW * scale).roundToInt().coerceIn(1, maxTextureSize),
            height = (dispH * scale).roundToInt().coerceIn(1, maxTextureSize),
        )
    }

    // Resolutions whose long edge fits the GPU's maximum texture size; NATIVE is always listed.
    fun available(maxTextureSize: Int): List<CanvasResolution> =
        CanvasResolution.entries.filter { it.longEdgePx == 0 || it.longEdgePx <= maxTextureSize }
}
