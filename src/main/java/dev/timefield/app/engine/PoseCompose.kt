package dev.timefield.app.engine

import kotlin.math.cos
import kotlin.math.sin

/**
 * Composes a world's base scan-line with accumulated move input
 * to produce the pose the field actually renders. Pure geometry.
 *
 * [moveTilt] is folded into the ORIGIN along the line's normal (its tangent
 * component is dropped), and [moveAngleDelta] rotates the line's tangent.
 */
object PoseCompose {

    /**
     * @param base scan-line to compose onto
     * @param moveTilt 2D move accumulator; only its component along the base normal is applied
     * @param moveAngleDelta rotation accumulator (rad) applied to the base tangent
     */
    fun compose(
        base: ScanLine,
        moveTilt: Vec2,
        moveAngleDelta: Float,
    ): ScanLine {
        // Exact passthrough when there is no move input.
        if (moveTilt.x == 0f && moveTilt.y == 0f && moveAngleDelta == 0f) return base

        // Projecting moveTilt onto the normal discards the rest of the tilt, so only that one
        // component shifts the origin.
        val normal = base.normal

        // Shift the origin along the normal by the tilt's normal component.
        val origin = base.origin +
            normal * moveTilt.dot(normal)

        // Rotate the line direction by the angle delta.
        val tangent = if (moveAngleDelta == 0f) base.tangent
        else {
            // This is the standard 2D rotation matrix, so a positive delta turns the tangent
            // counterclockwise in (x, y) axes.
            val c = cos(moveAngleDelta); val s = sin(moveAngleDelta)
            val t = base.tangent
            // Normalizing stops float error in cos and sin from changing the tangent length.
            Vec2(t.x * c - t.y * s, t.x * s + t.y * c).normalized()
        }

        return ScanLine(origin, tangent)
    }
}
