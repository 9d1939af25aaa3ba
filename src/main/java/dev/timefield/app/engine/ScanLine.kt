package dev.timefield.app.engine

import kotlin.math.abs

/**
 * The line the scan measures along. A [vertical] line has tangent +y and normal +x,
 * so the signed scan position is the x offset from the line.
 */
data class ScanLine(
    val origin: Vec2,
    val tangent: Vec2,
) {
    /** Right normal of the tangent — the scan axis the fronts move along. */
    val normal = Vec2(tangent.y, 0f - tangent.x)

    /**
     * The normal is the tangent turned a quarter turn, so it is unit too and s is measured in
     * square units.
     */
    init {
        require(abs(tangent.length - 1f) < 1e-5f) { "tangent must be unit" }
    }

    companion object {
        /** The vertical scan line at display-x = [x]. */
        fun vertical(x: Float): ScanLine = ScanLine(Vec2(x, 0.5f), Vec2(0f, 1f))
    }
}
