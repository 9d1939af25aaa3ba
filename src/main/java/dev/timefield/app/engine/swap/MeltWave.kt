package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2

/**
 * A live discrete wave. It originates at [origin] (UV), carries [amplitude] (delay strength in
 * frames), travels at [speedPerSec] (UV/s) and spreads with [width] (UV). It decays exponentially
 * by [MeltTouchField.waveDecayTau].
 */
data class MeltWave(
    val origin: Vec2,
    val birthElapsedNanos: Long,
    val amplitude: Float,
    val speedPerSec: Float,
    val width: Float,
) {
    /**
     * Only width is checked. Amplitude and speed may be zero or negative, and a negative amplitude
     * reduces the summed delay.
     */
    init {
        // The pulse term divides by width, so it must be positive.
        require(width > 0f) { "wave width must be > 0, was $width" }
    }
}
