package dev.timefield.app.engine

/**
 * Published device-motion state. Stays pure data — immutable.
 *
 * - [moveTilt] is the **gravity tilt** vector, `(g_x − g_ref_x, g_y − g_ref_y)` from a captured rest pose.
 * - [moveAngleDelta] is the **tilt angle**: the signed arc from a captured rest pose
 *   (quiescent 0 when the device is at the reference orientation).
 * - [jiggleAmplitude] is vibration-energy feature scale.
 */
data class DeviceMotionSnapshot(
    val moveTilt: Vec2 = Vec2(0f, 0f),
    val moveAngleDelta: Float = 0f,
    val jiggleAmplitude: Float = 0f,
) {
    companion object {
        /**
         * All defaults are zero (tilt vector, angle, jiggle); this is the neutral state that
         * syncZero and the sink's None publish.
         */
        val ZERO = DeviceMotionSnapshot()
    }
}
