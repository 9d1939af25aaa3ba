package dev.timefield.app.camera

/** Live recording state for the shutter, distinct from scan state. */
sealed interface RecState {
    data object Inactive : RecState
    data object Starting : RecState
    /**
     * Carries elapsed time so the shutter can show the running duration.
     */
    data class Active(val durationNanos: Long) : RecState
    data object Stopping : RecState
}
