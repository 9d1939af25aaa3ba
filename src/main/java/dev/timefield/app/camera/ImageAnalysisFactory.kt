/*
 * Builds a CameraX ImageAnalysis use case that delivers YUV_420_888 frames near a requested size
 * and drops stale frames, so the analyzer only ever receives the newest one.
 */
package dev.timefield.app.camera

import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

/** Builds a YUV_420_888, KEEP_ONLY_LATEST, downscaled [ImageAnalysis]. */
object ImageAnalysisFactory {
    val DEFAULT_ANALYSIS_SIZE = Size(320, 240) // 320x240

    fun build(targetSize: Size = DEFAULT_ANALYSIS_SIZE): ImageAnalysis {
        // If the exact target size is not offered, the closest larger size is chosen first and a
        // smaller one only when no larger size exists.
        val selector = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    targetSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .build()

        return ImageAnalysis.Builder()
            .setResolutionSelector(selector)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageRotationEnabled(false) // we read imageInfo.rotationDegrees ourselves
            .build()
    }
}
