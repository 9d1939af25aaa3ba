package dev.timefield.app.camera.offline

/**
 * The computed geometry for an offline video export.
 *
 * @property frameWidth/frameHeight  output frame size.
 * @property destLeft/destTop        content placement **inside** the frame. Always `(0, 0)`
 *           except for [OutputSize.FIT], where the source is letterboxed inside the frame.
 * @property destWidth/destHeight    content size inside the frame.
 */
data class ScaledFrame(
    val frameWidth: Int,
    val frameHeight: Int,
    val destLeft: Int,
    val destTop: Int,
    val destWidth: Int,
    val destHeight: Int,
) {
    /**
     * True when the source frame already matches the destination exactly - no scale, no letterbox.
     */
    fun isNoOp(nativeWidth: Int, nativeHeight: Int): Boolean =
        frameWidth == nativeWidth && frameHeight == nativeHeight &&
            destLeft == 0 && destTop == 0 &&
            destWidth == nativeWidth && destHeight == nativeHeight
}
