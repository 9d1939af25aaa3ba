/*
 * Renders a captured canvas along a scan line to WAV audio, writes it under a name built from the
 * current local time, and reports the outcome. A render or write failure is folded into a Failed
 * state.
 */
package dev.timefield.app.ui

import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.SoundFilenames
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import java.util.TimeZone
import kotlinx.coroutines.withContext

internal class WavExportTask(
    private val model: ScanViewModel,
    private val canvas: CapturedCanvas,
    private val line: ScanLine,
    private val mode: ScanMode,
    private val continuous: Boolean,
    private val settings: SoundSettings,
    private val durationSeconds: Float,
    private val gen: Int,
) {
    suspend fun run() {
        // getOrThrow rethrows a failed write, so the write lands in onFailure like a render error,
        // and a null message falls back to the generic text.
        val state = runCatching {
            val wav = model.offlineSonifier.renderWav(
                canvas, line, mode, continuous, settings, durationSeconds,
            )
            val now = System.currentTimeMillis()
            // The default zone's offset at this instant includes daylight saving, so the filename
            // reflects local wall-clock time.
            val zoneOffsetMillis = TimeZone.getDefault().getOffset(now)
            model.soundWriter.write(wav, SoundFilenames.name(now, zoneOffsetMillis)).getOrThrow()
        }.fold(
            onSuccess = { SoundExportState.Exported(it) },
            onFailure = { SoundExportState.Failed(it.message ?: "Export failed") },
        )
        // The reporter runs on the model's main dispatcher and drops the state if exportGeneration
        // has moved past this task's gen.
        withContext(model.mainDispatcher) { ExportResultReporter(gen, model, state).run() }
    }
}
