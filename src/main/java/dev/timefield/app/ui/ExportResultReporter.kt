/*
 * Publishes a finished export's state to the model, but only while its generation still equals the
 * model's current export generation.
 */
package dev.timefield.app.ui

import dev.timefield.app.capture.SoundExportState

internal class ExportResultReporter(
    private val gen: Int,
    private val model: ScanViewModel,
    private val result: SoundExportState,
) {
    fun run() {
        if (gen == model.exportGeneration) {
            model._soundExportState.value = result
        }
    }
}
