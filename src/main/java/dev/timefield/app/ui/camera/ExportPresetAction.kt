/*
 * Writes a preset's exported JSON as UTF-8 bytes to a content URI; an exception thrown while
 * exporting or writing is reported as a short message on the main thread.
 */
package dev.timefield.app.ui.camera

import android.content.Context
import android.net.Uri
import dev.timefield.app.AppGraph
import dev.timefield.app.engine.Preset
import dev.timefield.app.ui.ScanViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPresetAction(graph: AppGraph, preset: Preset, context: Context, uri: Uri, viewModel: ScanViewModel) {
    runCatching {
        // A null export or a null stream returns early from the whole function with no message;
        // only thrown exceptions reach onFailure.
        val json = graph.presetStore.exportJson(preset.id) ?: return
        context.contentResolver.openOutputStream(uri)
            ?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            ?: return
    }.onFailure {
        // The IO failed → surface a short message, reported on the main thread.
        withContext(Dispatchers.Main) { viewModel.notePresetIoError("Preset export failed") }
    }
}
