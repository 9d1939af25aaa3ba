package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2

/**
 * Focal delay: the delay is radial around [position], scaled by [depth]
 * and the engine's `maxDelayFrames` (see MeltDelayMath.focalDelay).
 *
 * [active] false means no focus exists: the delay resolves to exactly zero.
 */
data class MeltFocus(
    val position: Vec2,
    val depth: Float,
    val active: Boolean,
) {
    companion object {
        /**
         * focalDelay checks only the active flag, so this position and depth are never used for
         * the delay.
         */
        val INACTIVE = MeltFocus(Vec2(0.5f, 0.5f), 0f, active = false)
    }
}
