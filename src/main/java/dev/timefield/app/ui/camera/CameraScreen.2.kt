package dev.timefield.app.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dev.timefield.app.AppGraph
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.camera.RecState
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.DeviceCaps
import dev.timefield.app.engine.LineLfoConfig
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.PresetCatalog
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.PlaySource
import dev.timefield.app.ui.RecordMode
import dev.timefield.app.ui.ScanUiState
import dev.timefield.app.ui.ScanViewModel
import dev.timefield.app.ui.SoundSettings
import dev.timefield.app.ui.export.ExportUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Small readers and writers for the camera screen's Compose state, a lifecycle hook that
// pauses and resumes device motion, the import and export result handlers, and the
// permission-gated launchers for storage and microphone access.
private fun readUiState(uiState: State<ScanUiState>): ScanUiState = uiState.value

private fun readControls(controls: State<ControlsState>): ControlsState = controls.value

private fun readSaveState(saveState: State<SaveState>): SaveState = saveState.value

private fun readRecording(recording: State<RecState>): RecState = recording.value

private fun readBackgroundLock(backgroundLock: State<Boolean>): Boolean = backgroundLock.value

private fun readOverlayOpacity(overlayOpacity: State<Float>): Float = overlayOpacity.value

private fun readLiveSwap(liveSwap: State<Boolean>): Boolean = liveSwap.value

private fun readMeltDirection(meltDirection: State<SlitDirection>): SlitDirection = meltDirection.value

private fun readMeltIntensity(meltIntensity: State<Float>): Float = meltIntensity.value

private fun readMeltSliceSize(meltSliceSize: State<Float>): Float = meltSliceSize.value

private fun readSoundSettings(soundSettings: State<SoundSettings>): SoundSettings = soundSettings.value

private fun readSoundPlaybackState(soundPlaybackState: State<PlaybackState>): PlaybackState = soundPlaybackState.value

private fun readSoundExportState(soundExportState: State<SoundExportState>): SoundExportState = soundExportState.value

private fun readLiveSonifyOn(liveSonifyOn: State<Boolean>): Boolean = liveSonifyOn.value

private fun readPlaySource(playSource: State<PlaySource>): PlaySource = playSource.value

private fun readLiveSonifyUnavailable(liveSonifyUnavailable: State<Boolean>): Boolean =
    liveSonifyUnavailable.value

private fun readTapeAvailable(tapeAvailable: State<Boolean>): Boolean = tapeAvailable.value

private fun readRecordingUnavailable(recordingUnavailable: State<Boolean>): Boolean =
    recordingUnavailable.value

private fun readRecordMode(recordMode: State<RecordMode>): RecordMode = recordMode.value

private fun readLineLfo(lineLfo: State<LineLfoConfig>): LineLfoConfig = lineLfo.value

private fun readAutoHideControls(autoHideControls: State<Boolean>): Boolean = autoHideControls.value

private fun readUiOpacity(uiOpacity: State<Float>): Float = uiOpacity.value

@Composable
private fun observeLifecycle(lifecycleOwner: LifecycleOwner, graph: AppGraph) {
    // Keyed on the owner: if it changes, the observer is removed from the old lifecycle and a new
    // one is added to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                // Only resume and pause reach the motion controller; the other lifecycle events
                // are ignored.
                Lifecycle.Event.ON_RESUME -> graph.deviceMotionController.onResume()
                Lifecycle.Event.ON_PAUSE -> graph.deviceMotionController.onPause()
                else -> Unit
            }
        }
        // A lifecycle already past RESUMED replays ON_CREATE, ON_START and ON_RESUME to a newly
        // added observer, so onResume also fires when the effect attaches to a resumed owner.
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops the motion controller from being paused or
        // resumed after this screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
}

private fun readControlsVisible(controlsVisible: MutableState<Boolean>): Boolean =
    controlsVisible.value

private fun setControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

private fun readAutoHideFactor(autoHideFactor: State<Float>): Float = autoHideFactor.value

private fun readCaps(caps: State<DeviceCaps>): DeviceCaps = caps.value

private fun readCatalog(catalog: State<PresetCatalog>): PresetCatalog = catalog.value

private fun readShowPresets(showPresets: MutableState<Boolean>): Boolean = showPresets.value

private fun setShowPresets(showPresets: MutableState<Boolean>, value: Boolean) {
    showPresets.value = value
}

private fun readNotice(notice: State<String>): String = notice.value

private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value

private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun readShowExport(showExport: MutableState<Boolean>): Boolean = showExport.value

private fun setShowExport(showExport: MutableState<Boolean>, value: Boolean) {
    showExport.value = value
}

private fun readExportState(exportState: State<ExportUiState>): ExportUiState = exportState.value

private fun readSpeedFaderRevealed(speedFaderRevealed: MutableState<Boolean>): Boolean =
    speedFaderRevealed.value

private fun setSpeedFaderRevealed(speedFaderRevealed: MutableState<Boolean>, value: Boolean) {
    speedFaderRevealed.value = value
}

private fun readSlitFaderRevealed(slitFaderRevealed: MutableState<Boolean>): Boolean =
    slitFaderRevealed.value

private fun setSlitFaderRevealed(slitFaderRevealed: MutableState<Boolean>, value: Boolean) {
    slitFaderRevealed.value = value
}

private fun readStillFormat(stillFormat: MutableState<StillFormat>): StillFormat = stillFormat.value

private fun setStillFormat(stillFormat: MutableState<StillFormat>, format: StillFormat) {
    stillFormat.value = format
}

private fun readPendingExport(pendingExport: MutableState<Preset?>): Preset? = pendingExport.value

private fun setPendingExport(pendingExport: MutableState<Preset?>, preset: Preset?) {
    pendingExport.value = preset
}

/**
 * Result of the export document picker: takes the preset that was waiting for a target,
 * clears it, and writes it to [uri] on the IO dispatcher if both are present.
 */
private fun onExportUriPicked(
    scope: CoroutineScope,
    pendingExport: MutableState<Preset?>,
    graph: AppGraph,
    context: Context,
    viewModel: ScanViewModel,
    uri: Uri?,
) {
    // The parked preset is read and cleared before the uri is checked, so a cancelled picker (null
    // uri) still drops it and the next export does not reuse a stale preset.
    val preset = readPendingExport(pendingExport)
    setPendingExport(pendingExport, null)
    if (uri != null && preset != null) {
        // The write runs on the IO dispatcher, off the main thread. It captures the preset taken
        // above, not the state slot, which is already null.
        scope.launch(Dispatchers.IO) { exportPreset(graph, preset, context, uri, viewModel) }
    }
}

private fun onImportUriPicked(
    scope: CoroutineScope,
    viewModel: ScanViewModel,
    context: Context,
    uri: Uri?,
) {
    // A null uri means the picker returned nothing, and no import is started.
    if (uri != null) scope.launch(Dispatchers.IO) { importSource(viewModel, context, uri) }
}

private fun readPendingStorageAction(
    pendingStorageAction: MutableState<(() -> Unit)?>,
): (() -> Unit)? = pendingStorageAction.value

private fun setPendingStorageAction(
    pendingStorageAction: MutableState<(() -> Unit)?>,
    action: (() -> Unit)?,
) {
    pendingStorageAction.value = action
}

/**
 * Below API 29 the action needs WRITE_EXTERNAL_STORAGE; without the grant it is parked and
 * the permission is requested. Otherwise the action runs right away.
 */
private fun withStorageAccess(
    context: Context,
    storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingStorageAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // From API 29 (Q) on, the && short-circuits and the permission is never checked or requested;
    // the action always runs at once there.
    val needsLegacyStorageGrant = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    if (needsLegacyStorageGrant) {
        // The action is parked before the request is launched so the permission result can pick it
        // up. There is one slot, so a second request made before the result arrives replaces the
        // first action.
        setPendingStorageAction(pendingStorageAction, action)
        storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        action()
    }
}

private fun readPendingRecordAction(pendingRecordAction: MutableState<(() -> Unit)?>): (() -> Unit)? =
    pendingRecordAction.value

private fun setPendingRecordAction(
    pendingRecordAction: MutableState<(() -> Unit)?>,
    action: (() -> Unit)?,
) {
    pendingRecordAction.value = action
}

/**
 * Starting a recording while live sonify is off needs RECORD_AUDIO; without the grant the
 * action is parked and the permission is requested. Otherwise the action runs right away.
 */
private fun withRecordAudio(
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<RecState>,
    liveSonifyOn: State<Boolean>,
    pendingRecordAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // Only a start, meaning the state is Inactive, can ask for the microphone. Stopping or any
    // other non-inactive state always runs the action directly.
    val isStarting = readRecording(recording) is RecState.Inactive
    val hasMicGrant = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // With live sonify on, no microphone grant is asked for even when it is missing.
    val needsMicGrant =
        isStarting && !readLiveSonifyOn(liveSonifyOn) && !hasMicGrant
    if (needsMicGrant) {
        // Same single slot as the storage path: a later parked record action overwrites an earlier
        // one that is still waiting.
        setPendingRecordAction(pendingRecordAction, action)
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        action()
    }
}

private fun readRecordModeInitialized(recordModeInitialized: MutableState<Boolean>): Boolean =
    recordModeInitialized.value

private fun setRecordModeInitialized(recordModeInitialized: MutableState<Boolean>, value: Boolean) {
    recordModeInitialized.value = value
}
