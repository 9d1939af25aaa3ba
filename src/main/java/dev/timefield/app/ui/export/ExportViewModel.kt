package dev.timefield.app.ui.export

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.timefield.app.camera.offline.ClipDecodeException
import dev.timefield.app.camera.offline.OutputSize
import dev.timefield.app.camera.offline.SlitsExportMode
import dev.timefield.app.camera.offline.SlitsExporter
import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitControls
import dev.timefield.app.engine.slits.SlitDirection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State + orchestration for the export screen.
 *
 * Clip I/O happens only inside [run] / [preview]; the config setters only edit [ExportUiState].
 *
 * Config changes are ignored while [ExportUiState.busy] is set, so a change can't race a running
 * render or export.
 *
 * The preview bitmap ([PreviewState.Ready]) is a large [android.graphics.Bitmap], so the VM owns its
 * lifecycle: [clearPreview] recycles the outgoing bitmap on config changes, on [reset], on a fresh
 * [preview], and [onCleared] recycles the one still held.
 */
class ExportViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(ExportUiState())
    val state: StateFlow<ExportUiState> = _state.asStateFlow()

    /** Used to recycle outgoing preview bitmaps on the main thread. */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var exporter: SlitsExporter? = null
    private var job: Job? = null

    // ---- Source + config builder ------------------------------------------

    /** Arms a new source and resets any prior result; no IO (IO only on Export). Ignored while busy. */
    fun setSource(uri: Uri) {
        if (_state.value.busy) return
        clearPreview(_state.value)
        _state.update {
            // Re-checks busy inside the update because the state can change between the read above
            // and this write. In that case the old state is kept unchanged.
            if (it.busy) it
            else it.copy(
                source = uri, phase = ExportPhase.Configuring,
                preview = PreviewState.Idle,
            )
        }
    }

    fun setMode(mode: SlitsExportMode) = editConfig { it.copy(mode = mode) }
    fun setOutput(output: ExportOutput) = editConfig { it.copy(output = output) }
    fun setOutputSize(size: OutputSize) = editConfig { it.copy(outputSize = size) }
    fun setAxis(axis: SlitAxis) = editConfig { it.copy(axis = axis) }
    fun setDirection(direction: SlitDirection) = editConfig { it.copy(direction = direction) }
    fun setReverseOrder(value: Boolean) = editConfig { it.copy(reverseOrder = value) }
    fun setFirstImage(value: Boolean) = editConfig { it.copy(firstImage = value) }

    /** Back to editing: a finished/failed/idle screen. No-op while exporting. */
    fun reset() {
        val s = _state.value
        if (s.running) return
        clearPreview(s)
        _state.update {
            if (it.running) it else it.copy(phase = ExportPhase.Configuring, preview = PreviewState.Idle)
        }
    }

    /** Applies a config change and clears a stale preview. No-op while busy. */
    private fun editConfig(block: (ExportUiState) -> ExportUiState) {
        val cur = _state.value
        if (cur.busy) return
        // The recycle runs outside update because update may retry its lambda, and a side effect
        // inside it could repeat.
        clearPreview(cur)
        _state.update { if (it.busy) it else block(it).copy(preview = PreviewState.Idle) }
    }

    /** Recycles the preview bitmap held by [s], if any, via a post to the main thread.
     *  No-op when no bitmap is held. */
    private fun clearPreview(s: ExportUiState) {
        // Only a Ready preview owns a bitmap. Rendering, Failed and Idle return here with nothing
        // to free.
        val bmp = (s.preview as? PreviewState.Ready)?.bitmap ?: return
        // The recycle is posted to the main thread and skips a bitmap already recycled elsewhere,
        // such as by onCleared.
        mainHandler.post { if (!bmp.isRecycled) bmp.recycle() }
    }

    /**
     * In DIMENSIONAL_SWAP mode, direction and firstImage are not passed on.
     */
    private fun controlsFor(s: ExportUiState): SlitControls = when (s.mode) {
        SlitsExportMode.DIMENSIONAL_SWAP -> SlitControls(
            axis = s.axis,
            reverseOrder = s.reverseOrder,
        )
        // `s.axis` is ignored on this branch.
        SlitsExportMode.TIME_OFFSET -> SlitControls.forTimeOffset(
            direction = s.direction, reverseOrder = s.reverseOrder, firstImage = s.firstImage,
        )
    }

    // ---- Run --------------------------------------------------------------

    fun run() {
        val s = _state.value
        // Without a source there is nothing to export, so the call does nothing.
        val src = s.source ?: return
        if (s.busy) return

        // Config is read once here, so the coroutine works from these values even if the state
        // changes later.
        val controls = controlsFor(s)
        val out = s.output
        val size = s.outputSize

        val exp = SlitsExporter(getApplication<Application>())
        // Kept so cancel() and onCleared can reach the exporter of the latest run or preview. It
        // replaces any earlier one.
        exporter = exp
        // Running is set before launch so progress callbacks, which only touch a Running phase,
        // apply from the first report.
        _state.update { it.copy(phase = ExportPhase.Running(0f)) }

        job = viewModelScope.launch {
            // Progress only updates an export that is still running.
            val onProgress: (Float) -> Unit = { p ->
                _state.update { cur ->
                    if (cur.phase is ExportPhase.Running) cur.copy(phase = ExportPhase.Running(p)) else cur
                }
            }
            // Both outputs are reduced to the same uri and display-name pair so one fold handles
            // success and failure.
            val result: Result<Pair<Uri, String>> = when (out) {
                ExportOutput.VIDEO -> exp.exportVideo(
                    src, s.mode, controls, outputSize = size, onProgress = onProgress,
                ).map { it.uri to it.displayName }
                ExportOutput.STILL -> exp.exportStill(
                    src, s.mode, controls, outputSize = size, onProgress = onProgress,
                ).map { it.uri to it.displayName }
            }
            result.fold(
                onSuccess = { (uri, name) ->
                    _state.update { it.copy(phase = ExportPhase.Done(name, uri, out)) }
                },
                onFailure = { e ->
                    _state.update {
                        // A cancelled export returns to Configuring instead of showing an error.
                        it.copy(
                            phase = if (e is CancellationException) ExportPhase.Configuring
                                    else ExportPhase.Failed(friendlyError(e)),
                        )
                    }
                },
            )
        }
    }

    // ---- Preview ----------------------------------------------------------

    /** Renders ONE frame of the current config into an in-memory bitmap. Publishes [PreviewState] ONLY; the
     *  export phase is untouched. A cancelled preview that is still rendering returns to idle. */
    fun preview() {
        val s = _state.value
        val src = s.source ?: return
        if (s.busy) return

        val controls = controlsFor(s)
        val size = s.outputSize
        val mode = s.mode

        val exp = SlitsExporter(getApplication<Application>())
        exporter = exp
        // Frees the bitmap of a previous preview before Rendering replaces it in the state.
        clearPreview(s)
        _state.update { it.copy(preview = PreviewState.Rendering(0f)) }

        job = viewModelScope.launch {
            val onProgress: (Float) -> Unit = { p ->
                _state.update { cur ->
                    if (cur.preview is PreviewState.Rendering) cur.copy(preview = PreviewState.Rendering(p)) else cur
                }
            }
            val result = exp.previewFrame(src, mode, controls, outputSize = size, onProgress = onProgress)
            result.fold(
                onSuccess = { bitmap ->
                    _state.update { it.copy(preview = PreviewState.Ready(bitmap)) }
                },
                onFailure = { e ->
                    if (e is CancellationException) {
                        _state.update {
                            // Only a preview still Rendering goes back to Idle. A state set
                            // meanwhile is left alone.
                            if (it.preview is PreviewState.Rendering) it.copy(preview = PreviewState.Idle) else it
                        }
                    } else {
                        _state.update { it.copy(preview = PreviewState.Failed(friendlyError(e))) }
                    }
                },
            )
        }
    }

    /** Cancels the exporter and flips a running export to Cancelling. */
    fun cancel() {
        // Only a Running export becomes Cancelling. The run's result later moves it on to
        // Configuring or Done.
        exporter?.cancel()
        _state.update { cur ->
            if (cur.phase is ExportPhase.Running) cur.copy(phase = ExportPhase.Cancelling) else cur
        }
    }

    override fun onCleared() {
        exporter?.cancel()
        // The coroutine itself is cancelled with viewModelScope when the ViewModel is cleared.
        job = null
        // Release the preview bitmap still held, if any.
        (_state.value.preview as? PreviewState.Ready)?.bitmap?.let { if (!it.isRecycled) it.recycle() }
    }

    companion object {
        /** Maps a failure to short user-facing copy by EXCEPTION TYPE first, then message content. */
        fun friendlyError(t: Throwable): String {
            // 1) Typed clip-read failure: use the reason's user message.
            if (t is ClipDecodeException) return t.reason.userMessage
            // 2) Known exporter conditions by message content.
            val msg = t.message.orEmpty()
            // The checks are tried in order and the first match wins.
            return when {
                "encoder minimum" in msg ->
                    "This clip is too short for a Dimensional Swap. Record a longer clip " +
                        "(about half a second or more) and try again."
                "no output frames" in msg || "produced no output frames" in msg ->
                    "This clip is too short to export. Try a longer clip."
                "variable frame rate" in msg ->
                    "This video isn't supported (variable frame rate). Try a different clip."
                "cropInsets" in msg && "exceed frame" in msg ->
                    "Could not read this clip's letterbox. Turn off auto-crop, or try a different clip."
                // A blank message gets generic text. Any other unmatched message is shown as it
                // stands.
                msg.isBlank() -> "Export failed."
                else -> msg
            }
        }
    }
}
