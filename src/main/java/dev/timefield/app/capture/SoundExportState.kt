package dev.timefield.app.capture

/**
 * Sound export pipeline state, kept separate from [SaveState].
 */
sealed interface SoundExportState {
    data object Idle : SoundExportState
    data object Exporting : SoundExportState
    data class Exported(val uri: String) : SoundExportState
    /**
     * Failed keeps only a reason string; no exception is kept.
     */
    data class Failed(val reason: String) : SoundExportState
}
