package dev.timefield.app.overlay

import kotlin.math.abs
import kotlin.math.roundToInt

/** Free twist, but an angle within ±windowDeg of a multiple of stepDeg
 *  snaps to it. Pure. */
data class AngleSnap(val stepDeg: Float = 45f, val windowDeg: Float = 3f) {
    fun apply(rad: Float): Float {
        val deg = Math.toDegrees(rad.toDouble()).toFloat()
        // Example: 43° gives nearest 45°, within 3°, so it snaps. 40° stays free. The window bound
        // is inclusive.
        val nearest = (deg / stepDeg).roundToInt() * stepDeg
        return if (abs(deg - nearest) <= windowDeg) Math.toRadians(nearest.toDouble()).toFloat() else rad
    }
}
