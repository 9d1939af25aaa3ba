/*
 * Checks the pure recording state machine, which maps a state and an event to the next state and
 * the effect to carry out, and also checks the duration label format.
 */
package dev.timefield.app.camera

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingStateMachineTest {
    private fun step(state: RecState, event: RecEvent) = RecordingStateMachine.transition(state, event)

    @Test fun aTakeRunsStartActiveStopFinalize() {
        assertEquals(RecState.Starting to RecEffect.START_RECORDING, step(RecState.Inactive, RecEvent.StartRequested))
        assertEquals(RecState.Active(0L) to RecEffect.NONE, step(RecState.Starting, RecEvent.Started))
        assertEquals(RecState.Active(7L) to RecEffect.NONE, step(RecState.Active(0L), RecEvent.StatusUpdate(7L)))
        // Stopping from Active drops the duration and asks the recorder to stop.
        assertEquals(RecState.Stopping to RecEffect.STOP_RECORDING, step(RecState.Active(7L), RecEvent.StopRequested))
        assertEquals(RecState.Inactive to RecEffect.NONE, step(RecState.Stopping, RecEvent.Finalized(false, 0)))
    }

    @Test fun outOfTurnEventsLeaveTheStateAlone() {
        // A stop before CameraX reported its start still stops; a failed start finalizes at once.
        assertEquals(RecState.Stopping to RecEffect.STOP_RECORDING, step(RecState.Starting, RecEvent.StopRequested))
        // A Finalized event while Starting goes straight to Inactive without a stop effect.
        assertEquals(RecState.Inactive to RecEffect.NONE, step(RecState.Starting, RecEvent.Finalized(true, -1)))
        assertEquals(RecState.Active(3L) to RecEffect.NONE, step(RecState.Active(3L), RecEvent.StartRequested))
        // Late Started or status events after a stop keep the state at Stopping and do nothing.
        assertEquals(RecState.Stopping to RecEffect.NONE, step(RecState.Stopping, RecEvent.Started))
        assertEquals(RecState.Stopping to RecEffect.NONE, step(RecState.Stopping, RecEvent.StatusUpdate(9L)))
        assertEquals(RecState.Inactive to RecEffect.NONE, step(RecState.Inactive, RecEvent.StopRequested))
    }

    @Test fun durationShowsWholeMinutesAndSeconds() {
        // 125.9 s shows as 2:05 because seconds are truncated, not rounded.
        assertEquals("2:05", formatRecordingDuration(125_900_000_000L))
        // Just under one second still reads 0:00.
        assertEquals("0:00", formatRecordingDuration(999_999_999L))
    }
}
