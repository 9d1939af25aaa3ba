package dev.timefield.app.ui.export

import android.net.Uri

/** Where the export run stands; the sheet's run area shows one branch per phase. */
sealed interface ExportPhase {
    /** Settings are editable and no export runs. */
    data object Configuring : ExportPhase

    /** An export runs; [progress] is the fraction of output frames done, 0..1. */
    data class Running(val progress: Float) : ExportPhase

    /** Cancel was asked for; the run has not ended yet. */
    data object Cancelling : ExportPhase

    /** The export [output] was saved to the gallery as [uri] under [displayName]. */
    data class Done(val displayName: String, val uri: Uri, val output: ExportOutput) : ExportPhase

    /** The export failed; [message] is user-facing copy. */
    data class Failed(val message: String) : ExportPhase
}
