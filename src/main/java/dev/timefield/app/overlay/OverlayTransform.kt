package dev.timefield.app.overlay

import dev.timefield.app.engine.Vec2
import kotlin.math.max
import kotlin.math.min

/** Fixed transform between engine coords (unit square, y up) and overlay
 *  pixels: the content rect is centered in the view. Pure. */
data class OverlayTransform(
    val viewWidth: Float, val viewHeight: Float,
    val contentWidth: Float, val contentHeight: Float,
) {
    /**
     * Negative when the content is larger than the view, so the content rect can start off-screen.
     */
    val left: Float get() = (viewWidth - contentWidth) / 2f
    val top: Float get() = (viewHeight - contentHeight) / 2f

    /**
     * Engine y=1 maps to the top of the content rect.
     */
    fun engineToScreen(p: Vec2): Vec2 =
        Vec2(left + p.x * contentWidth, top + (1f - p.y) * contentHeight)

    fun screenToEngine(p: Vec2): Vec2 =
        Vec2((p.x - left) / contentWidth, 1f - (p.y - top) / contentHeight)

    fun screenDeltaToEngine(d: Vec2): Vec2 =
        Vec2(d.x / contentWidth, -d.y / contentHeight)

    // Directions map through the same y-flipped axis scaling as
    // screenDeltaToEngine, then get renormalized.
    fun engineDirToScreenDir(d: Vec2): Vec2 =
        Vec2(d.x * contentWidth, -d.y * contentHeight).normalized()

    fun screenDirToEngineDir(d: Vec2): Vec2 =
        Vec2(d.x / contentWidth, -d.y / contentHeight).normalized()

    companion object {
        // fit scales the canvas into the surface; fill scales the surface to cover the view.
        // Example: canvas 1000×1000, surface 1920×1080, view 1080×1920. fit = min(1.92, 1.08) =
        // 1.08 and fill = max(0.5625, 1.778) = 1.778. Then k ≈ 1.92, giving about 1920×1920
        // content.
        fun compute(g: PreviewGeometry, viewW: Float, viewH: Float): OverlayTransform {
            val fit = min(g.surfaceWidth.toFloat() / g.canvasWidth,
                          g.surfaceHeight.toFloat() / g.canvasHeight)
            val fill = max(viewW / g.surfaceWidth, viewH / g.surfaceHeight)
            val k = fit * fill
            return OverlayTransform(viewW, viewH, g.canvasWidth * k, g.canvasHeight * k)
        }
    }
}
