/*
 * Decides each recording state change and the one side effect the caller must run, and formats
 * elapsed nanoseconds as minutes:seconds.
 */
package dev.timefield.app.camera

object RecordingStateMachine {

    fun transition(state: RecState, event: RecEvent): Pair<RecState, RecEffect> = when (event) {
        // Start only leaves Inactive, so extra taps while starting or recording are ignored.
        RecEvent.StartRequested ->
            if (state is RecState.Inactive) RecState.Starting to RecEffect.START_RECORDING
            else state to RecEffect.NONE
        RecEvent.StopRequested ->
            if (state is RecState.Active || state is RecState.Starting) {
                // Stopping is also allowed from Starting, so an early tap still stops the take.
                RecState.Stopping to RecEffect.STOP_RECORDING
            } else {
                state to RecEffect.NONE
            }
        RecEvent.Started ->
            if (state is RecState.Starting) RecState.Active(0L) to RecEffect.NONE
            else state to RecEffect.NONE
        is RecEvent.StatusUpdate ->
            if (state is RecState.Active) RecState.Active(event.durationNanos) to RecEffect.NONE
            else state to RecEffect.NONE
        is RecEvent.Finalized -> RecState.Inactive to RecEffect.NONE
    }
}

fun formatRecordingDuration(nanos: Long): String {
    // For example, 125_000_000_000 ns is 125 s, shown as "2:05".
    val totalSec = nanos / 1_000_000_000L
    return "${totalSec / 60}:${(totalSec % 60).toString().padStart(2, '0')}"
}
