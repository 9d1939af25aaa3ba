package dev.timefield.app.camera.offline

/**
 * Black bars around a clip's picture, in pixels from each edge of the decoded frame.
 * [ClipDecoder] strips them from every frame it hands out.
 */
data class CropInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    companion object {
        /** No bars: the full decoded frame. */
        val NONE = CropInsets(0, 0, 0, 0)
    }
}
