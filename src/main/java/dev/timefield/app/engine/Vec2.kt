/*
 * Immutable 2D float vector whose arithmetic, dot and cross operations each return a new Vec2 or a
 * scalar.
 */
package dev.timefield.app.engine

import kotlin.math.sqrt

data class Vec2(val x: Float, val y: Float) {
    val length: Float get() = sqrt(x * x + y * y)
    fun dot(o: Vec2) = x * o.x + y * o.y
    fun cross(o: Vec2) = x * o.y - y * o.x   // 2D cross product (z component)
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(s: Float) = Vec2(x * s, y * s)
    /**
     * Divides each component by length, so a zero vector gives NaN components.
     */
    fun normalized(): Vec2 { val l = length; return Vec2(x / l, y / l) }
}
