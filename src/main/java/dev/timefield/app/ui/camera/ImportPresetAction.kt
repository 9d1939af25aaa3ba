package dev.timefield.app.ui.camera

import android.content.Context
import android.net.Uri
import dev.timefield.app.ui.ScanViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPresetAction(viewModel: ScanViewModel, context: Context, uri: Uri) {
    // An IO failure (unreadable URI) surfaces as a short message rather than a silent no-op.
    val json = runCatching {
        // This return exits the function silently when no input stream opens; only a thrown read
        // error reaches getOrElse.
        context.contentResolver.openInputStream(uri)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: return
    }.getOrElse {
        // The IO failed → surface a short message, reported on the main thread.
        withContext(Dispatchers.Main) { viewModel.notePresetIoError("Preset import failed") }
        return
    }
    // Parsing runs outside runCatching, so its failures are not reported as import errors here.
    viewModel.importPresetJson(json)
}
