package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2

/**
 * Gradient delay slit-scan: a unit direction in p-space (+x right, +y down),
 * a slice size in p-units (1 = full screen), and an offset per slice in [0, 2]:
 * slice n reads n × offsetPerSlice × maxDelayFrames × sliceSize frames old.
 */
data class MeltGradient(
    val direction: Vec2,
    val sliceSize: Float,
    val offsetPerSlice: Float,
) {
    companion object {
        /**
         * Both gradientDelay and setConfig apply this floor. fromSwipe passes sliceSize through
         * unchanged.
         */
        const val MIN_SLICE_SIZE = 1f / 960f
        const val DEFAULT_SLICE_SIZE = 1f / 960f
        const val MAX_OFFSET_PER_SLICE = 2f
        val NONE = MeltGradient(Vec2(0f, 0f), DEFAULT_SLICE_SIZE, 0f)

        /**
         * Build from a screen-space swipe direction (p-space: +x right, +y down).
         * A zero swipe gives NONE's zero direction with the given slice size and offset.
         */
        fun fromSwipe(swipe: Vec2, sliceSize: Float, offsetPerSlice: Float): MeltGradient {
            val len = swipe.length
            // This threshold avoids dividing by a near-zero swipe length.
            return if (len < 1e-6f) {
                NONE.copy(sliceSize = sliceSize, offsetPerSlice = offsetPerSlice)
            } else {
                // Normalising makes t in gradientDelay a distance along the swipe, independent of
                // swipe speed.
                MeltGradient(Vec2(swipe.x / len, swipe.y / len), sliceSize, offsetPerSlice)
            }
        }
    }
}
