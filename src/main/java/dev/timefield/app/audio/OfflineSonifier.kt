package dev.timefield.app.audio

import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.SoundSettings

/**
 * Offline counterpart of [SonificationPlayer]: renders the same sonification of a canvas to an
 * in-memory WAV instead of the speaker. Implemented by [SonificationController].
 */
interface OfflineSonifier {
    /**
     * Render the sonification of [canvas] along [line] as a complete 16-bit stereo WAV file.
     * The arguments mean the same as in [SonificationPlayer.play].
     */
    suspend fun renderWav(
        canvas: CapturedCanvas,
        line: ScanLine,
        scanMode: ScanMode,
        continuous: Boolean,
        settings: SoundSettings,
        scanDurationSeconds: Float,
    ): ByteArray
}
