package dev.timefield.app.sonify

/**
 * Z-axis playback order: [TEMPORAL] or [SPATIAL].
 */
enum class PlaybackOrder {
    /**
     * Declaration order fixes the ordinals; TEMPORAL is 0.
     */
    TEMPORAL,
    SPATIAL,
}
