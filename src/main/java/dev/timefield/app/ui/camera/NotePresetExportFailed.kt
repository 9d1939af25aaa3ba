package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reports a failed preset export to the view model.
internal fun notePresetExportFailed(viewModel: ScanViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.notePresetIoError("Preset export failed")
}
