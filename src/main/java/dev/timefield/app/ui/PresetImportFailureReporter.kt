package dev.timefield.app.ui

/** Clears any pending hint and shows that the preset import failed. */
internal class PresetImportFailureReporter(private val model: ScanViewModel) {
    fun run() {
        model.noticeHintId = null
        // No generation check here, so a later notice simply overwrites this one.
        model._presetNotice.value = "Preset import failed"
    }
}
