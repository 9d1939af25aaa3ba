package dev.timefield.app.ui

import dev.timefield.app.capture.SaveState

/** "Nothing to save" reports for its save only, not over a later one's state. */
internal class SaveFailureReporter(
    private val gen: Int,
    private val model: ScanViewModel,
) {
    fun run() {
        // If saveGeneration has moved past gen, this failure is not shown.
        if (gen == model.saveGeneration) {
            model._saveState.value = SaveState.Failed("Nothing to save")
        }
    }
}
