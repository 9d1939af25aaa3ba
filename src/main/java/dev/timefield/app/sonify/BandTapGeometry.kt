/*
 * Converts normalized UV points between display and buffer orientation. The display-to-buffer path
 * mirrors x when asked, rotates about the centre (0.5, 0.5) by the negated display rotation, then
 * flips y. rotateUvAboutCenter applies the same centre rotation with the positive angle and no
 * flip. Multiples of 90 use exact sine and cosine pairs, so common orientations map corners
 * exactly.
 */
package dev.timefield.app.sonify

import dev.timefield.app.engine.Vec2
import kotlin.math.cos
import kotlin.math.sin

object BandTapGeometry {

    fun displayUvToBuffer(
        p: Vec2,
        rotationDegrees: Int,
        mirrored: Boolean,
    ): Vec2 {
        val out = FloatArray(2)
        displayUvToBuffer(p.x, p.y, rotationDegrees, mirrored, out)
        return Vec2(out[0], out[1])
    }

    fun displayUvToBuffer(
        px: Float,
        py: Float,
        rotationDegrees: Int,
        mirrored: Boolean,
        out: FloatArray,
    ) {
        var x = px
        val y = py
        if (mirrored) x = 1f - x
        // Normalizes the negated angle into 0..359, e.g. rotation 90 gives 270, so an unmirrored
        // point (px, py) ends as (1 - py, 1 - px).
        val d = ((-rotationDegrees) % 360 + 360) % 360
        val (c, s) = when (d) {
            0 -> 1f to 0f
            90 -> 0f to 1f
            180 -> -1f to 0f
            270 -> 0f to -1f
            else -> {
                val rad = Math.toRadians(d.toDouble())
                cos(rad).toFloat() to sin(rad).toFloat()
            }
        }
        val dx = x - 0.5f
        val dy = y - 0.5f
        val rx = c * dx + 0.5f + s * dy
        val ry = 0.5f - s * dx + c * dy
        out[0] = rx
        out[1] = 1f - ry
    }

    fun rotateUvAboutCenter(p: Vec2, degrees: Int): Vec2 {
        val d = ((degrees % 360) + 360) % 360
        val (c, s) = when (d) {
            0 -> 1f to 0f
            90 -> 0f to 1f
            180 -> -1f to 0f
            270 -> 0f to -1f
            else -> {
                val rad = Math.toRadians(d.toDouble())
                cos(rad).toFloat() to sin(rad).toFloat()
            }
        }
        val dx = p.x - 0.5f
        val dy = p.y - 0.5f
        val rx = c * dx + 0.5f + s * dy
        val ry = 0.5f - s * dx + c * dy
        return Vec2(rx, ry)
    }
}
