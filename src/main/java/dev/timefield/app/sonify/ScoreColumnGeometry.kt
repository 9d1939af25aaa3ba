package dev.timefield.app.sonify

import dev.timefield.app.engine.ScanGeometry
import dev.timefield.app.engine.Vec2

/**
 * Device-free geometry for the score's slit column: the unit-square-clipped run of the
 * scan line, divided into equally spaced samples.
 */
object ScoreColumnGeometry {

    /**
     * The unit-square-clipped run of the line `origin + tangent·t` as a `(tLo, tHi)`
     * parameter pair; `(0, 0)` when the line does not cross the square.
     */
    fun segment(origin: Vec2, tangent: Vec2): Pair<Float, Float> {
        val clip = ScanGeometry.clipToUnitSquare(origin, tangent) ?: return 0f to 0f
        // Projecting onto tangent recovers the true parameter only when tangent has unit length.
        val tLo = (clip.first - origin).dot(tangent)
        val tHi = (clip.second - origin).dot(tangent)
        return tLo to tHi
    }

    /**
     * Line parameter for sample [i] of [count], evenly spaced over [seg]. Sample 0 sits at
     * tLo, or at tHi when [reverse] is set. Returns 0 when [count] is at most 1.
     */
    fun tangentAt(seg: Pair<Float, Float>, i: Int, count: Int, reverse: Boolean): Float {
        // Returns the line origin rather than the segment midpoint.
        if (count <= 1) return 0f
        val (tLo, tHi) = seg
        // For example, count 5 and i = 2 give s = 0.5, halfway along the segment.
        val s = i.toFloat() / (count - 1)
        return if (reverse) tHi - (tHi - tLo) * s else tLo + (tHi - tLo) * s
    }
}
