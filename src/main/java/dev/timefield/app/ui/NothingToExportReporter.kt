package dev.timefield.app.ui

import dev.timefield.app.capture.SoundExportState

/** "Nothing to export" only reports for the export that asked, not over a later one. */
internal class NothingToExportReporter(
    private val gen: Int,
    private val model: ScanViewModel,
) {
    fun run() {
        // If exportGeneration has moved on from gen, the export state is left untouched.
        if (gen == model.exportGeneration) {
            model._soundExportState.value = SoundExportState.Failed("Nothing to export")
        }
    }
}
