package dev.timefield.app.engine

/**
 * A clock front: one **direction + speed** (normalized `s`-units / sec), plus where it travels to and
 * where it starts.
 */
data class FrontSpec(
    val direction: Float,          // +1f forward / -1f reverse
    val speedNormPerSec: Float,    // front speed in normalized s-units / sec
    val travelTarget: TravelTarget = TravelTarget.BOUNDARY,
    val startAnchor: StartAnchor = StartAnchor.LINE,
) {
    init {
        // An exact float comparison, so only exactly 1f or −1f passes.
        require(direction == 1f || direction == -1f) { "direction must be +/-1" }
        require(speedNormPerSec > 0f) { "speed must be positive" }
    }

    companion object {
        /** Derives a spec whose speed covers [travelDistance] in [durationNanos]. */
        fun fromTravel(direction: Float, travelDistance: Float, durationNanos: Long): FrontSpec {
            require(travelDistance > 0f) { "travelDistance must be positive" }
            require(durationNanos > 0L) { "durationNanos must be positive" }
            // The division is done in Double, then narrowed. For example, 1.0 over 2_000_000_000
            // ns gives 0.5 per second. Direction is checked by the constructor.
            return FrontSpec(direction = direction, speedNormPerSec = (travelDistance / (durationNanos / 1e9)).toFloat())
        }
    }
}
