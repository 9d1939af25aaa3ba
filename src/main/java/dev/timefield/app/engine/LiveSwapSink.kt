package dev.timefield.app.engine

import dev.timefield.app.engine.slits.SlitDirection

/**
 * Seam to the LiveSwap path. The default methods let lightweight fakes ignore melt state.
 */
interface LiveSwapSink {
    /**
     * This is the only member without a default, so every sink must handle it, while the melt
     * calls may stay no-ops.
     */
    fun setLiveSwapEnabled(enabled: Boolean)
    /** Melt slit geometry. */
    fun setMeltConfig(direction: SlitDirection, sliceSize: Float, offsetPerSlice: Float) {}

    /** Spawn a wave from [origin] at [nowNanos], advancing at [speedPerSec]. */
    fun meltSpawnWave(origin: Vec2, nowNanos: Long, speedPerSec: Float) {}

    /** Set the melt focus position. */
    fun meltSetFocus(position: Vec2) {}

    /** Clear the melt focus point. */
    fun meltClearFocus() {}

    /** Set the melt aim direction. */
    fun meltSetAim(direction: Vec2) {}
}
