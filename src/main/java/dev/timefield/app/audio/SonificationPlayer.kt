package dev.timefield.app.audio

import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.SoundSettings

import kotlinx.coroutines.flow.StateFlow

/**
 * Audio sonification contract: streams the current capture canvas to the speaker through
 * the synth voicing. Implemented by [SonificationController].
 */
interface SonificationPlayer {
    /** Live playback state stream for transport buttons. */
    val state: StateFlow<PlaybackState>

    /**
     * Start streaming a sonification of [canvas] along [line] using the user-selected [scanMode].
     * [continuous] marks an atemporal scan line. [scanDurationSeconds], when > 0, can lock the
     * scan clock to that duration (see [SoundSettings.lockToScanDuration]).
     */
    fun play(
        canvas: CapturedCanvas,
        line: ScanLine,
        scanMode: ScanMode,
        continuous: Boolean,
        settings: SoundSettings,
        scanDurationSeconds: Float,
    )

    /** Stops emission. */
    fun stop()

    /** Releases the audio resources owned by this player. */
    fun release()
}
