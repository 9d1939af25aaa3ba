package dev.timefield.app.camera

/** Events from the hardware recorder, mapped to the app's own vocabulary. */
sealed interface RecEvent {
    data object StartRequested : RecEvent

    data object Started : RecEvent

    /**
     * Elapsed recording time, reported repeatedly while recording.
     */
    data class StatusUpdate(val durationNanos: Long) : RecEvent

    data object StopRequested : RecEvent

    /** @param hasError true when the clip failed to finalize. */
    data class Finalized(val hasError: Boolean, val errorCode: Int) : RecEvent
}
