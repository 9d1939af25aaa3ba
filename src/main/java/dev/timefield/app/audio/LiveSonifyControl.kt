package dev.timefield.app.audio

import dev.timefield.app.ui.SoundSettings
import kotlinx.coroutines.flow.StateFlow

/**
 * Live sonification of the camera's scan column, plus the score tape it records on the way.
 * Implemented by the camera's `LiveSonifyController`; [NoopLiveSonify] stands in where no camera
 * analysis exists.
 */
interface LiveSonifyControl {
    /** Whether the tape holds recorded columns; updated when a live run stops or the tape resets. */
    val hasTapeFlow: StateFlow<Boolean>

    /** Starts live audio for the camera column with [settings]. */
    fun startLive(settings: SoundSettings)

    /** Stops live audio; the tape is kept. */
    fun stopLive()

    /** Applies changed [settings] to a running live session. */
    fun updateLiveParams(settings: SoundSettings)

    /** Clears the recorded tape. */
    fun resetTape()

    /** Plays the recorded tape back with [settings]. */
    fun playTape(settings: SoundSettings)

    /** Whether the tape holds any recorded column. */
    fun hasTape(): Boolean
}
