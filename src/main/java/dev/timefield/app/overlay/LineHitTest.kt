package dev.timefield.app.overlay

import dev.timefield.app.engine.LineClip
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2

/** Pointer-down hit test against the rendered line. Engine coords project
 *  linearly into the content rect. Pure — no Compose, no Android dependencies. */
object LineHitTest {
    /** The line as a screen-space segment clipped to the content rect,
     *  or null when it misses the frame entirely. */
    fun screenSegment(line: ScanLine, t: OverlayTransform): Pair<Vec2, Vec2>? {
        val o = t.engineToScreen(line.origin)
        val d = t.engineDirToScreenDir(line.tangent)
        return clipToRect(o, d, t.left, t.top,
            t.left + t.contentWidth, t.top + t.contentHeight)
    }

    /** Clips the line origin + s·dir to the rect [l, r] × [tp, b]; null when it misses. */
    internal fun clipToRect(origin: Vec2, dir: Vec2,
                            l: Float, tp: Float, r: Float, b: Float): Pair<Vec2, Vec2>? {
        // The interval gives parameters s along dir; each endpoint is origin + s·dir.
        val iv = LineClip.clipInterval(origin, dir, l, tp, r, b) ?: return null
        return Vec2(origin.x + dir.x * iv.first, origin.y + dir.y * iv.first) to
            Vec2(origin.x + dir.x * iv.second, origin.y + dir.y * iv.second)
    }

    /** Distance from p to the segment [a, b]. */
    fun distanceToSegment(p: Vec2, a: Vec2, b: Vec2): Float {
        val ab = b - a
        val len2 = ab.dot(ab)
        // Degenerate segment (a ≈ b): measure to the point and avoid dividing by zero.
        if (len2 <= 1e-12f) return (p - a).length
        // Clamping s to [0, 1] measures beyond-end touches to the endpoint. Example: a=(0,0),
        // b=(10,0), p=(15,3) gives s=1.5→1 and distance 5.
        val s = ((p - a).dot(ab) / len2).coerceIn(0f, 1f)
        return (p - (a + ab * s)).length
    }

    fun hits(touch: Vec2, line: ScanLine, t: OverlayTransform, halfBandPx: Float): Boolean {
        // A line that misses the content rect can never be hit.
        val seg = screenSegment(line, t) ?: return false
        return distanceToSegment(touch, seg.first, seg.second) <= halfBandPx
    }
}
