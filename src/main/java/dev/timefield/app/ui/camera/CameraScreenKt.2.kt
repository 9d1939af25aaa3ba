package dev.timefield.app.ui.camera

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.ExposureState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import dev.timefield.app.engine.Preset
import dev.timefield.app.ui.EvInfo
import dev.timefield.app.ui.ScanViewModel
import dev.timefield.app.ui.export.ExportOutput

private fun toggleCompositeMode(viewModel: ScanViewModel, controls: State<ControlsState>) {
    viewModel.onCompositeModeSelected(controlsState(controls).compositeMode.next())
}

private fun updateSpeeds(viewModel: ScanViewModel, controls: State<ControlsState>, value: Float) {
    // Only the first speed changes; speedB is passed back unchanged from the current controls.
    viewModel.onSpeedsChanged(value, controlsState(controls).speedB)
}

private fun recordAudioWithStorage(
    viewModel: ScanViewModel,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<Boolean>,
    liveSonifyOn: State<Boolean>,
    pendingRecordAction: MutableState<() -> Unit>,
    storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingStorageAction: MutableState<() -> Unit>,
) = withStorageAccess(context, storageLauncher, pendingStorageAction) {
    // Storage access is obtained first; microphone permission is checked only once that access is
    // granted.
    recordAudioAction(viewModel, context, micLauncher, recording, liveSonifyOn, pendingRecordAction)
}

private fun recordAudioAction(
    viewModel: ScanViewModel,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<Boolean>,
    liveSonifyOn: State<Boolean>,
    pendingRecordAction: MutableState<() -> Unit>,
) = withRecordAudio(
    context,
    micLauncher,
    recording,
    liveSonifyOn,
    pendingRecordAction,
    viewModel::toggleRecording,
)

private fun exportPreset(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<Preset?>,
    p: Preset,
) {
    // The preset is stored before launching, so it is still available when the file picker returns
    // its result later.
    setPendingExport(pendingExport, p)
    // Every character outside ASCII letters, digits, space, underscore and hyphen becomes "_", so
    // "Night/Sky:2" is suggested as "Night_Sky_2.json".
    val safe = p.name.replace(Regex("[^A-Za-z0-9 _-]"), "_")
    exportLauncher.launch("$safe.json")
}

private fun openExportOutput(context: Context, uri: Uri, output: ExportOutput) {
    // Any output other than VIDEO is opened as an image.
    val type = if (output == ExportOutput.VIDEO) "video/*" else "image/*"
    // The viewer gets read access to the URI only through this intent.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A missing viewer app is ignored; any other failure propagates.
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        if (it !is ActivityNotFoundException) throw it
    }
}

// Fades the controls; while they are not interactive, pointer input on them is intercepted.
private fun Modifier.autoFadeControls(alpha: Float, interactive: Boolean): Modifier =
    this.alpha(alpha).then(
        if (interactive) Modifier else Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass consumes events before child controls see them. The loop
                    // only ends when this modifier leaves composition.
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        }
    )

// Converts CameraX's ExposureState into [EvInfo].
private fun ExposureState.toEvInfo() = EvInfo(
    exposureCompensationRange.lower,
    exposureCompensationRange.upper,
    exposureCompensationStep.numerator,
    exposureCompensationStep.denominator,
    isExposureCompensationSupported,
)
