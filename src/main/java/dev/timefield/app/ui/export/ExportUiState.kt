package dev.timefield.app.ui.export

import android.net.Uri
import dev.timefield.app.camera.offline.OutputSize
import dev.timefield.app.camera.offline.SlitsExportMode
import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitDirection

/** Everything the export sheet shows: the picked source, the settings, the run and the preview. */
data class ExportUiState(
    val source: Uri? = null,
    val phase: ExportPhase = ExportPhase.Configuring,
    val preview: PreviewState = PreviewState.Idle,
    val mode: SlitsExportMode = SlitsExportMode.DIMENSIONAL_SWAP,
    val output: ExportOutput = ExportOutput.VIDEO,
    val outputSize: OutputSize = OutputSize.FILL,
    val axis: SlitAxis = SlitAxis.X,
    val direction: SlitDirection = SlitDirection.RIGHT,
    val reverseOrder: Boolean = false,
    val firstImage: Boolean = false,
) {
    /** An export runs or is still ending after a cancel. */
    val running: Boolean get() = phase is ExportPhase.Running || phase is ExportPhase.Cancelling

    /** An export or a preview render is in flight; settings stay as they are meanwhile. */
    val busy: Boolean get() = running || preview is PreviewState.Rendering

    val canPreview: Boolean get() = source != null && !busy

    val canRun: Boolean get() = source != null && !busy
}
