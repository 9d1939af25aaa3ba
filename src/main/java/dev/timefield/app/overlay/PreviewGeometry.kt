package dev.timefield.app.overlay

/** Canvas and preview surface sizes; OverlayTransform turns them into the
 *  draw transform. Pure value. */
data class PreviewGeometry(
    val canvasWidth: Int, val canvasHeight: Int,
    val surfaceWidth: Int, val surfaceHeight: Int,
)
