/*
 * Builds the scanning screen: it takes the app graph from the application object and creates a
 * ScanViewModel wired to that graph's components. It collects the view model's flows as Compose
 * state and stacks the camera preview, scan-line overlay, melt gestures, scrim, status bar, edge
 * faders and bottom controls in one box, with the settings, preset and export sheets added on
 * demand. Permission requests and document pickers go through activity-result launchers. The
 * action or preset waiting on a result is parked in a MutableState before the launcher fires, and
 * the result callback reads it and clears it. Auto-hide counts pointer events in a flow, and each
 * new count restarts a countdown that fades the controls out.
 */
package dev.timefield.app.ui.camera

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.timefield.app.AppGraph
import dev.timefield.app.TimefieldApplication
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.camera.RecState
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.BuiltInPresets
import dev.timefield.app.engine.CanvasResolver
import dev.timefield.app.engine.DeviceCaps
import dev.timefield.app.engine.LfoMaster
import dev.timefield.app.engine.LineLfoConfig
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.PresetCatalog
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.overlay.PinchZoom
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.EvInfo
import dev.timefield.app.ui.PlaySource
import dev.timefield.app.ui.RecordMode
import dev.timefield.app.ui.ScanUiState
import dev.timefield.app.ui.ScanViewModel
import dev.timefield.app.ui.SoundSettings
import dev.timefield.app.ui.canPlaySound
import dev.timefield.app.ui.combinedControlAlpha
import dev.timefield.app.ui.export.ExportOutput
import dev.timefield.app.ui.export.ExportSheet
import dev.timefield.app.ui.export.ExportUiState
import dev.timefield.app.ui.export.ExportViewModel
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Speed-fader range. */
private const val SPEED_MIN = 0.02f
/**
 * The speed fader shows the rounded reciprocal of the value, so this range reads from "~50 s" at
 * 0.02 down to "~2 s" at 0.5.
 */
private const val SPEED_MAX = 0.5f

/** Slit-fader range. */
private const val SLIT_MIN = 0.002f
/**
 * The slit fader prints its value with three decimals, so this range reads from "0.002" to
 * "0.250".
 */
private const val SLIT_MAX = 0.25f

// Delay before the controls auto-hide; any touch restarts it.
private const val AUTO_HIDE_DELAY_MS = 4_000L

// How long an advisory preset notice lingers before it clears itself.
private const val PRESET_NOTICE_TIMEOUT_MS = 4_500L

/**
 * The scanning screen: the camera preview with the controls layered over it.
 */
@Composable
fun CameraScreen() {
    // Used for the app graph, toasts, permission checks and starting the viewer activity for
    // finished exports.
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is a TimefieldApplication.
    val graph = (context.applicationContext as TimefieldApplication).graph
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the factory
    // and the graph components passed to it are used only when no instance exists yet;
    // graph.processor fills five separate roles.
    val viewModel: ScanViewModel = viewModel(
        factory = ScanViewModel.factory(
            controller = graph.scanController,
            capture = graph.processor,
            stillWriter = graph.stillWriter,
            recording = graph.recordingController,
            presetStore = graph.presetStore,
            canvasRes = graph.processor,
            backgroundLockSink = graph.processor,
            overlaySink = graph.processor,
            liveSwapSink = graph.processor,
            deviceMotionConfig = graph.deviceMotionController,
            sonificationPlayer = graph.sonificationController,
            offlineSonifier = graph.sonificationController,
            soundWriter = graph.soundWriter,
            liveSonify = graph.liveSonifyController,
            lineLfoController = graph.lineLfoController,
            appVersion = "0.1.0",
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The State object is kept as well as the delegated value, so helpers such as
    // cycleCompositeMode and updateSpeeds read the value current at tap time instead of one
    // captured when the lambda was built.
    val controlsState = viewModel.controls.collectAsStateWithLifecycle()
    val controls by controlsState
    val saveState by viewModel.saveState.collectAsStateWithLifecycle()
    // Kept as a State so the record-permission check reads whether a recording is running at click
    // time.
    val recordingState = viewModel.recordingState.collectAsStateWithLifecycle()
    val recording by recordingState
    val backgroundLock by viewModel.backgroundLock.collectAsStateWithLifecycle()
    val overlayOpacity by viewModel.overlayOpacity.collectAsStateWithLifecycle()
    val liveSwap by viewModel.liveSwap.collectAsStateWithLifecycle()
    val meltDirection by viewModel.meltDirection.collectAsStateWithLifecycle()
    val meltIntensity by viewModel.meltIntensity.collectAsStateWithLifecycle()
    val meltSliceSize by viewModel.meltSliceSize.collectAsStateWithLifecycle()
    val soundSettings by viewModel.soundSettings.collectAsStateWithLifecycle()
    val soundPlaybackState by viewModel.soundPlaybackState.collectAsStateWithLifecycle()
    val soundExportState by viewModel.soundExportState.collectAsStateWithLifecycle()
    // Kept as a State for the same reason: the microphone check reads it when the record button is
    // tapped.
    val liveSonifyOnState = viewModel.liveSonifyOn.collectAsStateWithLifecycle()
    val liveSonifyOn by liveSonifyOnState
    val playSource by viewModel.playSource.collectAsStateWithLifecycle()
    val liveSonifyUnavailable by viewModel.liveSonifyUnavailable.collectAsStateWithLifecycle()
    val tapeAvailable by viewModel.tapeAvailable.collectAsStateWithLifecycle()
    val recordingUnavailable by viewModel.recordingUnavailable.collectAsStateWithLifecycle()
    val recordMode by viewModel.recordMode.collectAsStateWithLifecycle()
    val lineLfo by viewModel.lineLfo.collectAsStateWithLifecycle()
    val autoHideControls by viewModel.autoHideControls.collectAsStateWithLifecycle()
    val uiOpacity by viewModel.uiOpacity.collectAsStateWithLifecycle()
    // Passed on as State objects without reading .value here, so frequent snapshot and geometry
    // updates are read inside the overlay instead of recomposing this whole screen.
    val overlaySnapshot = viewModel.overlaySnapshot.collectAsStateWithLifecycle()
    val previewGeometry = graph.previewGeometry.collectAsStateWithLifecycle()
    // Holds the camera reported by CameraPreview, or null before binding; metering taps, pinch
    // zoom and the exposure effect all read it and do nothing while it is null.
    val camera = remember { mutableStateOf<Camera?>(null) }
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Forward host lifecycle events to the app graph while this screen is shown.
    DisposableEffect(lifecycleOwner) {
        // Every host event is forwarded; removing the observer in onDispose stops a replaced
        // lifecycle owner from leaving a second observer attached.
        val observer = LifecycleEventObserver { _, event -> graph.onHostLifecycleEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keep the screen on while this screen is shown.
    DisposableEffect(view) {
        // Reset on dispose, so the screen may sleep again once this screen leaves composition.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Auto-hide: each interaction shows the controls and restarts the hide
    // countdown.
    val interactionCount = remember { MutableStateFlow(0L) }
    // Plain remember, so the controls start visible again after recreation.
    var controlsVisible by remember { mutableStateOf(true) }
    // Keyed on the setting. Turning auto-hide off restarts the effect, which forces the controls
    // visible and stops collecting. Turning it on starts a collection that immediately receives
    // the current count, so a 4 s countdown begins at once.
    LaunchedEffect(autoHideControls) {
        if (!autoHideControls) {
            controlsVisible = true
            return@LaunchedEffect
        }
        // collectLatest cancels the pending delay when a new count arrives, so the controls hide 4
        // s after the last touch. A counter is used because a StateFlow drops a value equal to the
        // current one, and each increment is always new.
        interactionCount.collectLatest {
            controlsVisible = true
            delay(AUTO_HIDE_DELAY_MS)
            controlsVisible = false
        }
    }
    // Controls fade in quickly and out slowly.
    val autoHideFactor by animateFloatAsState(
        targetValue = if (controlsVisible) 1f else 0f,
        animationSpec = tween(durationMillis = if (controlsVisible) 150 else 600),
        label = "controlsAlpha",
    )
    // This one alpha is applied to every control group through autoFadeControls, together with
    // controlsVisible, which decides whether those groups accept touches.
    val controlAlpha = combinedControlAlpha(uiOpacity, autoHideFactor)

    // Tied to this composition; the import and export coroutines launched on it are cancelled if
    // the screen leaves composition first.
    val scope = rememberCoroutineScope()
    // The caps are null until the graph provides them, and the canvas choices below then fall back
    // to a 4096 texture limit.
    val deviceCaps = graph.deviceCaps.collectAsStateWithLifecycle().value
    val canvasChoices = remember(deviceCaps) {
        CanvasResolver.available(deviceCaps?.maxTextureSize ?: 4096)
    }
    val catalog = graph.presetStore.catalog.collectAsStateWithLifecycle().value
    // The displayed preset list is rebuilt only when the catalog value changes, not on every
    // recomposition.
    val presets = remember(catalog) { catalog.display(BuiltInPresets.all) }
    var showPresets by remember { mutableStateOf(false) }
    val presetNotice by viewModel.presetNotice.collectAsStateWithLifecycle()
    var showSettings by remember { mutableStateOf(false) }

    var showExport by remember { mutableStateOf(false) }
    val exportViewModel: ExportViewModel = viewModel()
    val exportState by exportViewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the fader reveal flags and the still format across activity
    // recreation, while the sheet flags above use remember and close after it.
    var speedFaderRevealed by rememberSaveable { mutableStateOf(false) }
    var slitFaderRevealed by rememberSaveable { mutableStateOf(false) }

    var stillFormat by rememberSaveable { mutableStateOf(StillFormat.JPEG) }

    // False while a scan runs; the settings sheet receives it, and the preset sheet gets the same
    // condition.
    val configEnabled = uiState !is ScanUiState.Scanning
    // Only OUTWARD and INWARD scans have two fronts.
    val twoFront = controls.scanMode == ScanMode.OUTWARD || controls.scanMode == ScanMode.INWARD

    // Preset export: the system picker chooses the destination document.
    val pendingExport = remember { mutableStateOf<Preset?>(null) }
    // CreateDocument takes the suggested file name as its launch input and returns only a Uri,
    // which is why the preset to write waits in pendingExport.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        onExportUriPicked(scope, pendingExport, graph, context, viewModel, uri)
    }
    // OpenDocument returns null when the picker is cancelled, and onImportUriPicked ignores that
    // case.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        onImportUriPicked(scope, viewModel, context, uri)
    }

    val pendingStorageAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The parked action runs only on a grant; on a denial it is dropped. Clearing it in both cases
    // stops a later grant from replaying a stale action.
    val storageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) pendingStorageAction.value?.invoke()
        pendingStorageAction.value = null
    }

    // Microphone permission: a denial still runs the pending action, without audio.
    val pendingRecordAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Unlike the storage launcher, this callback runs the parked action on either result; a denial
    // only adds a notice.
    val micLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        if (!granted) viewModel.notePresetIoError(
            "Recording without audio — microphone permission denied",
        )
        // Cleared after running, so a later permission result cannot start a second recording from
        // the same tap.
        pendingRecordAction.value?.invoke()
        pendingRecordAction.value = null
    }

    // Announce record mode changes; skipped on the first composition.
    var recordModeInitialized by remember { mutableStateOf(false) }
    // A LaunchedEffect also runs on the first composition, so the flag suppresses the toast for
    // the initial mode. Because the flag is not saveable, the first run after recreation is
    // skipped again.
    LaunchedEffect(recordMode) {
        if (recordModeInitialized) {
            Toast.makeText(
                context,
                if (recordMode == RecordMode.AUDIO_ONLY) "Audio-only" else "Video",
                Toast.LENGTH_SHORT,
            ).show()
        }
        recordModeInitialized = true
    }

    // Forward exposure compensation to the bound camera.
    LaunchedEffect(camera.value, controls.evIndex) {
        // Keyed on both values, so a newly bound camera receives the index already stored in the
        // controls, not only later changes.
        camera.value?.cameraControl?.setExposureCompensationIndex(controls.evIndex)
    }

    // BoxWithConstraints supplies maxHeight, which the compact-layout checks below depend on.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Every pointer event counts as an interaction for auto-hide,
            // observed before the children handle it.
            .pointerInput(autoHideControls) {
                // The block restarts when the setting changes; with auto-hide off it returns at
                // once and pointer events are not counted.
                if (!autoHideControls) return@pointerInput
                awaitPointerEventScope {
                    while (true) {
                        // In the Initial pass this parent sees each event before any child and
                        // does not consume it, so the children still handle the touch normally.
                        awaitPointerEvent(PointerEventPass.Initial)
                        interactionCount.value += 1
                    }
                }
            },
    ) {
        // Compact heights pin the faders to the top corners with a fixed track height.
        val isCompactHeight = CompactControlLayout.isCompactHeight(maxHeight)
        // In compact layouts the track height is derived from the available height; otherwise it
        // is passed as Dp.Unspecified.
        val faderHeight = if (isCompactHeight) CompactControlLayout.compactTrackHeightDp(maxHeight).dp else Dp.Unspecified
        val faderAlign = if (isCompactHeight) Alignment.TopStart else Alignment.CenterStart
        val faderEndAlign = if (isCompactHeight) Alignment.TopEnd else Alignment.CenterEnd
        val faderTopPadding = 64.dp
        // Camera preview first; every later sibling draws on top of it.
        val cameraEffect = graph.effect
        val previewOnlyEffect = graph.previewOnlyEffect
        val recorder = graph.recorder
        val frontCam = controls.frontCamera
        // Passed to CameraPreview alongside the effects and the recorder.
        val isScanning = uiState is ScanUiState.Scanning
        // Keeps the bound camera and reports its exposure range to the view model.
        val onCameraBound = remember(viewModel) {
            { cam: Camera? ->
                camera.value = cam
                // The exposure info becomes null when the camera is unbound, so the view model
                // also learns that no exposure range is available.
                viewModel.onEvInfoChanged(cam?.cameraInfo?.exposureState?.toEvInfo())
            }
        }
        // The remembered lambda keeps one identity across recompositions and is rebuilt only if
        // graph or viewModel change.
        val onAnalysisBound = remember(graph, viewModel) {
            {
                analysis: ImageAnalysis,
                executor: Executor,
                ->
                graph.liveSonifyController.onAnalysisBound(analysis, executor)
                // The analysis and its executor go to the live-sonify controller before the view
                // model is told that live analysis is available.
                viewModel.onLiveAnalysisAvailable()
            }
        }
        val liveSonifyController = graph.liveSonifyController
        // Drawn first, so every later sibling in this box paints over the preview.
        CameraPreview(
            cameraEffect = cameraEffect,
            previewOnlyEffect = previewOnlyEffect,
            recorder = recorder,
            frontCam = frontCam,
            isScanning = isScanning,
            onCameraBound = onCameraBound,
            onAnalysisBound = onAnalysisBound,
            onAnalysisUnbound = liveSonifyController::onAnalysisReleased,
            onLiveAnalysisUnavailable = viewModel::onLiveSonifyBindFailed,
            onRecordingUnavailable = viewModel::onRecordingAvailabilityChanged,
            modifier = Modifier.fillMaxSize(),
        )
        val lineLocked = controls.lineLocked
        // The scan line is hidden while live swap is on; the melt gesture layer below handles
        // touches then.
        ScanLineOverlay(
            snapshot = overlaySnapshot,
            geometry = previewGeometry,
            lineLocked = lineLocked,
            uiAlpha = uiOpacity,
            lineHidden = liveSwap,
            onLineEdited = viewModel::onLineEdited,
            // Canvas tap → AF/AE metering at that point, only with a display and a bound camera.
            onCameraTap = { p, contentSize ->
                val disp = view.display
                val cam = camera.value
                if (disp != null && cam != null) {
                    // The factory maps a point in the overlay's content size to a metering point
                    // for this camera, taking display rotation into account.
                    val factory = DisplayOrientedMeteringPointFactory(disp, cam.cameraInfo, contentSize.x, contentSize.y)
                    // The action combines only the AF and AE flags, so a tap meters focus and
                    // exposure but not white balance.
                    cam.cameraControl.startFocusAndMetering(
                        FocusMeteringAction.Builder(factory.createPoint(p.x, p.y), FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE)
                            .build(),
                    )
                }
            },
            // Pinch → CameraX zoom, clamped to the camera's current zoom range.
            onPinchZoom = { scale ->
                val cam = camera.value
                if (cam != null) {
                    // The zoom state is null until the camera publishes it, and a pinch before
                    // then is ignored.
                    cam.cameraInfo.zoomState.value?.let { ratioState ->
                        val ratio = PinchZoom.updateRatio(
                            ratioState.zoomRatio,
                            scale,
                            ratioState.minZoomRatio,
                            ratioState.maxZoomRatio,
                        )
                        // PinchZoom.updateRatio receives the current ratio, the pinch scale and
                        // the camera's min and max, and the result is applied here.
                        cam.cameraControl.setZoomRatio(ratio)
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Melt gestures sit on a separate sibling above the overlay, only while live swap is on.
        if (liveSwap) {
            // A later sibling in a Box receives pointer events before earlier ones, so this
            // full-size Spacer lets the melt gestures see touches before the scan-line overlay.
            Spacer(
                Modifier.fillMaxSize().meltGestures(
                    geometry = previewGeometry,
                    onWave = viewModel::onMeltWave,
                    onFocus = viewModel::onMeltFocus,
                    onFocusCleared = viewModel::onMeltFocusCleared,
                    onAim = viewModel::onMeltAim,
                ),
            )
        }

        // Bottom scrim behind the control strip.
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .align(Alignment.BottomCenter)
                .background(ControlTokens.bottomScrimBrush),
        )
        // cycleCompositeMode reads the controls state at tap time, so quick taps advance from the
        // latest mode.
        TopStatusBar(
            evInfo = controls.evInfo,
            evIndex = controls.evIndex,
            onEvIndexChange = viewModel::onEvChanged,
            compositeMode = controls.compositeMode,
            onCycleCompositeMode = { cycleCompositeMode(viewModel, controlsState) },
            onOpenPresets = { showPresets = true },
            onOpenExport = { showExport = true },
            onOpenSettings = { showSettings = true },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .autoFadeControls(controlAlpha, controlsVisible),
        )
        // Edge faders: speed on the left, slit width on the right.
        EdgeFader(
            revealed = speedFaderRevealed,
            onToggle = { speedFaderRevealed = !speedFaderRevealed },
            value = controls.speedA,
            range = SPEED_MIN..SPEED_MAX,
            onValueChange = { value -> if (value != controls.speedA) updateSpeeds(viewModel, controlsState, value) },
            valueText = "~${(1f / controls.speedA).roundToInt()} s",
            faderLabel = { Text("Speed") },
            side = FaderSide.LEFT,
            extraSlider = if (LfoMaster.faderSliderVisible(lineLfo)) {
                // Drift depth runs from 0 to 0.3 and is shown as a percentage of that maximum, so
                // 0.15 reads "50%".
                FaderExtra(
                    label = "Drift",
                    value = lineLfo.driftDepth,
                    range = 0f..0.3f,
                    onValueChange = viewModel::onLfoDriftAmountChanged,
                    valueText = "${(lineLfo.driftDepth / 0.3f * 100).roundToInt()}%",
                )
            } else {
                // Null leaves the fader without its extra slider whenever
                // LfoMaster.faderSliderVisible is false.
                null
            },
            compact = isCompactHeight,
            fixedHeight = faderHeight,
            modifier = Modifier
                .align(faderAlign)
                .then(if (isCompactHeight) Modifier.statusBarsPadding().displayCutoutPadding().padding(start = 8.dp, top = faderTopPadding) else Modifier)
                .autoFadeControls(controlAlpha, controlsVisible),
        )
        // Unlike the speed fader, the slit value goes straight to the view model with no equality
        // filter.
        EdgeFader(
            revealed = slitFaderRevealed,
            onToggle = { slitFaderRevealed = !slitFaderRevealed },
            value = controls.slitWidth,
            range = SLIT_MIN..SLIT_MAX,
            onValueChange = viewModel::onSlitWidthChanged,
            valueText = "%.3f".format(Locale.US, controls.slitWidth),
            faderLabel = { Text("Slit") },
            side = FaderSide.RIGHT,
            extraSlider = if (LfoMaster.faderSliderVisible(lineLfo)) {
                // Rotate depth is converted from radians to degrees, so the maximum 0.79 reads
                // "±45°".
                FaderExtra(
                    label = "Rotate",
                    value = lineLfo.rotateDepth,
                    range = 0f..0.79f,
                    onValueChange = viewModel::onLfoRotateAmountChanged,
                    valueText = "±${Math.toDegrees(lineLfo.rotateDepth.toDouble()).roundToInt()}°",
                )
            } else {
                // As on the speed fader, no extra slider unless LfoMaster.faderSliderVisible says
                // so.
                null
            },
            compact = isCompactHeight,
            fixedHeight = faderHeight,
            modifier = Modifier
                .align(faderEndAlign)
                .then(if (isCompactHeight) Modifier.statusBarsPadding().displayCutoutPadding().padding(end = 8.dp, top = faderTopPadding) else Modifier)
                .autoFadeControls(controlAlpha, controlsVisible),
        )
        // Save and record taps go through the permission helpers; the other callbacks reach the
        // view model directly.
        ScanControls(
            uiState = uiState,
            controls = controls,
            saveState = saveState,
            recording = recording,
            recordingUnavailable = recordingUnavailable,
            recordMode = recordMode,
            stillFormat = stillFormat,
            lineLocked = controls.lineLocked,
            lfoOn = lineLfo.active,
            melting = liveSwap,
            backgroundLock = backgroundLock,
            liveSonifyOn = liveSonifyOn,
            liveSonifyUnavailable = liveSonifyUnavailable,
            onScan = viewModel::onScanClicked,
            onToggleLineLock = viewModel::onToggleLineLock,
            onLfoToggle = viewModel::onLfoMasterToggled,
            onTimeModeCycle = viewModel::onTimeModeCycleClicked,
            onBackgroundLockToggled = viewModel::onBackgroundLockToggled,
            onToggleLiveSonify = viewModel::onLiveSonifyToggled,
            onSwitchCamera = viewModel::onSwitchCamera,
            onReset = viewModel::onResetClicked,
            onSave = { fmt -> withStorageAccess(context, storageLauncher, pendingStorageAction) { viewModel.onSaveClicked(fmt) } },
            onSaveDismissed = viewModel::onSaveDismissed,
            onRecordLongPress = viewModel::onRecordModeToggle,
            // Recording needs storage access and, to start without live sonify, the microphone;
            // the start is deferred until they are granted.
            onRecordClicked = {
                recordAudioWithStorage(
                    viewModel, context, micLauncher, recordingState, liveSonifyOnState,
                    pendingRecordAction, storageLauncher, pendingStorageAction,
                )
            },
            onScanLongPress = viewModel::onStopClicked,
            onModeCycle = viewModel::onModeCycleClicked,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .autoFadeControls(controlAlpha, controlsVisible),
        )

        // Arguments are positional, so their order must match SettingsSheet's parameters exactly;
        // two callbacks with the same type in swapped places would still compile.
        if (showSettings) {
            // Only the WAV export is routed through the storage check; every other setting
            // callback goes straight to the view model.
            SettingsSheet(
                controls,
                configEnabled,
                twoFront,
                stillFormat,
                overlayOpacity,
                viewModel::onOverlayOpacityChanged,
                liveSwap,
                viewModel::setLiveSwapEnabled,
                meltDirection,
                viewModel::onMeltDirectionSelected,
                meltIntensity,
                viewModel::onMeltIntensityChanged,
                meltSliceSize,
                viewModel::onMeltSliceSizeChanged,
                { stillFormat = it },
                viewModel::onCompositeModeSelected,
                viewModel::resetAllToDefaults,
                viewModel::onCanvasResolutionSelected,
                viewModel::onScanModeSelected,
                viewModel::onSpeedsChanged,
                viewModel::onContinuousToggled,
                viewModel::onSourceModeSelected,
                viewModel::onSpeedsLinkedToggled,
                viewModel::onOpacityChanged,
                viewModel::onSlitSoftnessChanged,
                viewModel::onShapeKindChanged,
                viewModel::onMirroredToggled,
                viewModel::onShapeDepthChanged,
                viewModel::onShapeFreqChanged,
                viewModel::onWaveSpeedChanged,
                viewModel::onEnvFalloffChanged,
                viewModel::onBreatheRateChanged,
                viewModel::onSmoothChangesToggled,
                viewModel::onMotionSmoothingChanged,
                viewModel::onCompletionPolicySelected,
                viewModel::onRotationContinuitySelected,
                viewModel::onDeviceMotionEnabledChanged,
                viewModel::onJiggleEnabledChanged,
                viewModel::onJiggleSensitivityChanged,
                viewModel::onTiltMoveEnabledChanged,
                viewModel::onMoveSensitivityChanged,
                canvasChoices,
                soundSettings,
                viewModel::onPitchRangeChanged,
                viewModel::onScaleSelected,
                viewModel::onRootSemitoneChanged,
                viewModel::onGammaChanged,
                viewModel::onGateChanged,
                viewModel::onColumnsPerSecondChanged,
                viewModel::onLockToScanDurationToggled,
                viewModel::onStereoWidthChanged,
                viewModel::onRotateScore90Toggled,
                viewModel::onTemporalPlaybackToggled,
                viewModel::onReversePitchAxisToggled,
                viewModel::onTransposeSemitonesChanged,
                viewModel::onDelayEnabledToggled,
                viewModel::onDelayTimeMsChanged,
                viewModel::onDelayFeedbackChanged,
                viewModel::onDelayMixChanged,
                viewModel::onReverbEnabledToggled,
                viewModel::onReverbRoomSizeChanged,
                viewModel::onReverbDampingChanged,
                viewModel::onReverbMixChanged,
                viewModel::onSmoothingMsChanged,
                viewModel::onAttackMsChanged,
                viewModel::onReleaseMsChanged,
                viewModel::onToneChanged,
                viewModel::onMaxVoicesChanged,
                viewModel::onVoiceStickinessChanged,
                viewModel::onGlideMsChanged,
                viewModel::onArpEnabledToggled,
                viewModel::onBpmChanged,
                viewModel::onArpDivisionSelected,
                viewModel::onArpModeSelected,
                viewModel::onGateLengthChanged,
                soundExportState,
                { withStorageAccess(context, storageLauncher, pendingStorageAction) { viewModel.onExportWavClicked() } },
                viewModel::onSoundExportDismissed,
                soundPlaybackState,
                canPlaySound(uiState),
                playSource,
                tapeAvailable,
                liveSonifyUnavailable,
                viewModel::onPlaySoundClicked,
                viewModel::onStopSoundClicked,
                viewModel::onPlaySourceSelected,
                lineLfo,
                viewModel::onLfoDriftEnabledChanged,
                viewModel::onLfoDriftWaveformSelected,
                viewModel::onLfoDriftRateHzChanged,
                viewModel::onLfoDriftDepthChanged,
                viewModel::onLfoRotateEnabledChanged,
                viewModel::onLfoRotateWaveformSelected,
                viewModel::onLfoRotateRateHzChanged,
                viewModel::onLfoRotateDepthChanged,
                autoHideControls,
                viewModel::setAutoHideControls,
                uiOpacity,
                viewModel::onUiOpacityChanged,
                { showSettings = false },
            )
        }
        // Edits are enabled under the same not-scanning condition as configEnabled.
        if (showPresets) {
            // The import picker accepts JSON, plain text and generic binary types, so preset files
            // saved with a loose type can still be chosen.
            PresetSheet(
                presets,
                uiState !is ScanUiState.Scanning,
                { showPresets = false },
                viewModel::applyPreset,
                viewModel::deletePreset,
                viewModel::renamePreset,
                viewModel::saveCurrentAsPreset,
                viewModel::duplicatePreset,
                viewModel::movePreset,
                { preset -> exportPreset(exportLauncher, pendingExport, preset) },
                { importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
            )
        }
        // A null source Uri from the sheet's picker is ignored, so a cancelled pick leaves the
        // current source unchanged.
        if (showExport) {
            // A finished export opens in a viewer app, which gets read access through the intent.
            ExportSheet(
                exportState,
                { uri -> if (uri != null) exportViewModel.setSource(uri) },
                exportViewModel::setMode,
                exportViewModel::setOutput,
                exportViewModel::setOutputSize,
                exportViewModel::setAxis,
                exportViewModel::setDirection,
                exportViewModel::setReverseOrder,
                exportViewModel::setFirstImage,
                exportViewModel::preview,
                exportViewModel::run,
                exportViewModel::cancel,
                exportViewModel::reset,
                { uri, output -> openExportOutput(context, uri, output) },
                { showExport = false },
            )
        }
        // A null notice renders nothing; a non-null one shows the banner and starts its timeout.
        presetNotice?.let { message ->
            LaunchedEffect(message) {
                // Keyed on the message, so a new notice restarts the timer. Tapping the banner
                // removes it from composition and cancels the pending delay.
                delay(PRESET_NOTICE_TIMEOUT_MS)
                viewModel.onPresetNoticeDismissed()
            }
            // Transient banner — tap to dismiss.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 24.dp, top = 72.dp, end = 24.dp)
                    .clickable { viewModel.onPresetNoticeDismissed() },
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The hint is appended to every notice text.
                Text(message + "  (tap to dismiss)", Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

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
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> graph.deviceMotionController.onResume()
                Lifecycle.Event.ON_PAUSE -> graph.deviceMotionController.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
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
    // The preset is read and cleared before the Uri is checked, so a cancelled picker also drops
    // it and cannot leak into a later export.
    val preset = readPendingExport(pendingExport)
    setPendingExport(pendingExport, null)
    if (uri != null && preset != null) {
        // The write runs on the IO dispatcher in the screen's scope, so it is cancelled if the
        // screen leaves composition.
        scope.launch(Dispatchers.IO) { exportPresetAction(graph, preset, context, uri, viewModel) }
    }
}

private fun onImportUriPicked(
    scope: CoroutineScope,
    viewModel: ScanViewModel,
    context: Context,
    uri: Uri?,
) {
    // A null Uri means the picker was cancelled, and nothing is launched.
    if (uri != null) scope.launch(Dispatchers.IO) { importPresetAction(viewModel, context, uri) }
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
    // Q is API 29. The && short-circuits, so the permission is checked only on older releases;
    // newer ones run the action without asking.
    val needsLegacyStorageGrant = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    if (needsLegacyStorageGrant) {
        // The action is parked before the launch so the result callback finds it when the
        // permission dialog returns.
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
    // Inactive means this tap starts a recording; a tap that stops one never asks for the
    // microphone.
    val isStarting = readRecording(recording) is RecState.Inactive
    val hasMicGrant = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // The grant is needed only for a start with live sonify off and no existing grant. For
    // example, a start with live sonify on runs at once even without microphone permission.
    val needsMicGrant =
        isStarting && !readLiveSonifyOn(liveSonifyOn) && !hasMicGrant
    if (needsMicGrant) {
        // Parked before the launch; micLauncher's callback runs it whether or not the permission
        // is granted.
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

private fun cycleCompositeMode(viewModel: ScanViewModel, controls: State<ControlsState>) {
    // The next mode is computed from the controls value current at tap time.
    viewModel.onCompositeModeSelected(readControls(controls).compositeMode.next())
}

private fun updateSpeeds(viewModel: ScanViewModel, controls: State<ControlsState>, value: Float) {
    // Only the first speed comes from the fader; the second keeps the current speedB.
    viewModel.onSpeedsChanged(value, readControls(controls).speedB)
}

private fun recordAudioWithStorage(
    viewModel: ScanViewModel,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<RecState>,
    liveSonifyOn: State<Boolean>,
    pendingRecordAction: MutableState<(() -> Unit)?>,
    storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingStorageAction: MutableState<(() -> Unit)?>,
) = withStorageAccess(context, storageLauncher, pendingStorageAction) {
    // The checks are nested: the storage check runs first, and the microphone check runs only when
    // the storage action does, which may be after a grant.
    recordAudioAction(viewModel, context, micLauncher, recording, liveSonifyOn, pendingRecordAction)
}

private fun recordAudioAction(
    viewModel: ScanViewModel,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<RecState>,
    liveSonifyOn: State<Boolean>,
    pendingRecordAction: MutableState<(() -> Unit)?>,
) = withRecordAudio(
    context,
    micLauncher,
    recording,
    liveSonifyOn,
    pendingRecordAction,
    viewModel::onRecordClicked,
)

private fun exportPreset(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<Preset?>,
    preset: Preset,
) {
    // The preset must be parked before the picker opens, because onExportUriPicked gets only the
    // Uri.
    setPendingExport(pendingExport, preset)
    // Any character other than a letter, digit, space, underscore or hyphen becomes an underscore,
    // so "Slow/Wide #2" suggests "Slow_Wide _2.json".
    val safe = preset.name.replace(Regex("[^A-Za-z0-9 _-]"), "_")
    exportLauncher.launch("$safe.json")
}

private fun openExportOutput(context: Context, uri: Uri, output: ExportOutput) {
    val type = if (output == ExportOutput.VIDEO) "video/*" else "image/*"
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A missing viewer app is ignored; any other failure propagates.
    runCatching {
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the Uri without holding
        // storage permission itself.
        context.startActivity(intent)
    }.onFailure {
        // Only ActivityNotFoundException is swallowed; every other failure is rethrown.
        if (it !is ActivityNotFoundException) throw it
    }
}

// Fades the controls; while they are not interactive, pointer input on them is intercepted.
private fun Modifier.autoFadeControls(alpha: Float, interactive: Boolean): Modifier =
    this.alpha(alpha).then(
        if (interactive) Modifier else Modifier.pointerInput(Unit) {
            // The block is keyed on Unit and exists only while the controls are not interactive,
            // so it is dropped as soon as they become visible.
            awaitPointerEventScope {
                while (true) {
                    // Consuming in the Initial pass keeps the control's own handlers from acting.
                    // The root box has already counted the event, so the first tap on hidden
                    // controls only shows them again.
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
