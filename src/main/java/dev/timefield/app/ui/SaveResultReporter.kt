/*
 * Sets the model's save state to a save's result only if that save's generation is still the
 * model's current one.
 */
package dev.timefield.app.ui

import dev.timefield.app.capture.SaveState

internal class SaveResultReporter(
    private val gen: Int,
    private val model: ScanViewModel,
    private val result: SaveState,
) {
    fun run() {
        if (gen == model.saveGeneration) {
            model._saveState.value = result
        }
    }
}
