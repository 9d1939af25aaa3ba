package dev.timefield.app.camera

import kotlinx.coroutines.flow.StateFlow

/**
 * The recording surface the UI talks to. [RecordingController] records the
 * camera feed; other hosts can implement only [state] and [toggle].
 */
interface RecordingHost {
    /**
     * RecordingController changes this only through RecordingStateMachine.
     */
    val state: StateFlow<RecState>

    /** Applies the sonification choice for the next take. Default no-op. */
    fun setSonifyRecording(on: Boolean) {}

    /** The shutter tap. */
    fun toggle()

    /** Audio-only shutter tap (no-op by default). */
    fun toggleAudioOnly() {}
}
