package dev.timefield.app.overlay

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** The two-finger twist: the line's screen angle plus the accumulated pointer
 *  twist, passed through AngleSnap. Pointer angles are raw screen-coordinate
 *  angles. Pure. */
object LineRotation {
    private val PI_F = java.lang.Math.PI.toFloat()
    private val TWO_PI_F = (2.0 * java.lang.Math.PI).toFloat()

    /**
     * Screen y points down, so a clockwise twist on screen gives a positive angle.
     */
    fun pointerAngle(a: Vec2, b: Vec2): Float = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()).toFloat()

    fun angleDelta(from: Float, to: Float): Float {
        var d = to - from
        // Example: from 3.0 to -3.0 gives d = -6.0, wrapped to -6.0 + 2π ≈ 0.283.
        while (d > PI_F) d -= TWO_PI_F
        while (d < -PI_F) d += TWO_PI_F
        return d
    }

    /** The rotated line: base rotated by the total twist in screen space, angle snapped. */
    fun rotated(base: ScanLine, totalTwistRad: Float, t: OverlayTransform, snap: AngleSnap): ScanLine {
        // Twist and snap work on the screen angle because engine axes are scaled unequally by the
        // content size. Snapping to 45° therefore means 45° on screen.
        val s = t.engineDirToScreenDir(base.tangent)
        val ang = snap.apply(atan2(s.y.toDouble(), s.x.toDouble()).toFloat() + totalTwistRad)
        return base.copy(tangent = t.screenDirToEngineDir(Vec2(cos(ang), sin(ang))))
    }
}
