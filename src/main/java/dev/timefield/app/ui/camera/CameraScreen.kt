package dev.timefield.app.ui.camera

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.timefield.app.TimefieldApplication
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.BuiltInPresets
import dev.timefield.app.engine.CanvasResolver
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.RecordMode
import dev.timefield.app.ui.ScanUiState
import dev.timefield.app.ui.ScanViewModel
import dev.timefield.app.ui.combinedControlAlpha
import dev.timefield.app.ui.export.ExportViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Speed-fader range. */
private const val SPEED_MIN = 0.02f
private const val SPEED_MAX = 0.5f

/** Slit-fader range. */
private const val SLIT_MIN = 0.002f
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
    val context = LocalContext.current
    // This requires the application to be a TimefieldApplication, or the cast throws.
    val graph = (context.applicationContext as TimefieldApplication).graph
    val viewModel: ScanViewModel = viewModel(
        factory = ScanViewModel.factory(
            scanController = graph.scanController,
            frameRequestor = graph.processor,
            stillWriter = graph.stillWriter,
            recordingHost = graph.recordingController,
            presetStore = graph.presetStore,
            canvasResolutionSink = graph.processor,
            backgroundLockSink = graph.processor,
            overlayOpacitySink = graph.processor,
            liveSwapSink = graph.processor,
            deviceMotionConfigSink = graph.deviceMotionController,
            soundPlayer = graph.sonificationController,
            offlineSonifier = graph.sonificationController,
            soundWriter = graph.soundWriter,
            liveSonifyControl = graph.liveSonifyController,
            lineLfoController = graph.lineLfoController,
            appVersion = "0.1.0",
        ),
    )
    // These collectors pause while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val controls by viewModel.controls.collectAsStateWithLifecycle()
    val saveState by viewModel.saveState.collectAsStateWithLifecycle()
    val recording by viewModel.recordingState.collectAsStateWithLifecycle()
    val backgroundLock by viewModel.backgroundLock.collectAsStateWithLifecycle()
    val overlayOpacity by viewModel.overlayOpacity.collectAsStateWithLifecycle()
    val liveSwap by viewModel.liveSwap.collectAsStateWithLifecycle()
    val meltDirection by viewModel.meltDirection.collectAsStateWithLifecycle()
    val meltIntensity by viewModel.meltIntensity.collectAsStateWithLifecycle()
    val meltSliceSize by viewModel.meltSliceSize.collectAsStateWithLifecycle()
    val soundSettings by viewModel.soundSettings.collectAsStateWithLifecycle()
    val soundPlaybackState by viewModel.soundPlaybackState.collectAsStateWithLifecycle()
    val soundExportState by viewModel.soundExportState.collectAsStateWithLifecycle()
    val liveSonifyOn by viewModel.liveSonifyOn.collectAsStateWithLifecycle()
    val playSource by viewModel.playSource.collectAsStateWithLifecycle()
    val liveSonifyUnavailable by viewModel.liveSonifyUnavailable.collectAsStateWithLifecycle()
    val tapeAvailable by viewModel.tapeAvailable.collectAsStateWithLifecycle()
    val recordingUnavailable by viewModel.recordingUnavailable.collectAsStateWithLifecycle()
    val recordMode by viewModel.recordMode.collectAsStateWithLifecycle()
    val lineLfo by viewModel.lineLfo.collectAsStateWithLifecycle()
    val autoHideControls by viewModel.autoHideControls.collectAsStateWithLifecycle()
    val uiOpacity by viewModel.uiOpacity.collectAsStateWithLifecycle()
    val overlaySnapshot by viewModel.overlaySnapshot.collectAsStateWithLifecycle()
    val previewGeometry by graph.previewGeometry.collectAsStateWithLifecycle()
    // This stays null until a camera is bound. Users of it must handle that.
    val camera = remember { mutableStateOf<Camera?>(null) }
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Forward host lifecycle events to the app graph while this screen is shown.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> graph.onHostLifecycleEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed on dispose or when the owner changes, so events are never
        // forwarded twice.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keep the screen on while this screen is shown.
    DisposableEffect(view) {
        view.keepScreenOn = true
        // Clearing the flag on dispose lets the display sleep again once this screen leaves.
        onDispose { view.keepScreenOn = false }
    }

    // Auto-hide: each interaction shows the controls and restarts the hide
    // countdown.
    val interactionCount = remember { MutableStateFlow(0L) }
    var controlsVisible by remember { mutableStateOf(true) }
    LaunchedEffect(autoHideControls) {
        // Turning auto-hide off cancels the collector above and forces the controls back into
        // view, so they can never stay hidden.
        if (!autoHideControls) {
            controlsVisible = true
            return@LaunchedEffect
        }
        // collectLatest cancels the pending delay when a new count arrives. The StateFlow also
        // replays its current value on collect, so the countdown starts as soon as auto-hide turns
        // on.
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
    val controlAlpha = combinedControlAlpha(uiOpacity, autoHideFactor)

    val scope = rememberCoroutineScope()
    val deviceCaps = graph.deviceCaps.collectAsStateWithLifecycle().value
    val canvasChoices = remember(deviceCaps) {
        // Until device caps are known (null), the choices are computed against a 4096 max texture
        // size. They are recomputed when the caps arrive.
        CanvasResolver.available(deviceCaps?.maxTextureSize ?: 4096)
    }
    val catalog = graph.presetStore.catalog.collectAsStateWithLifecycle().value
    // The display list is rebuilt only when the catalog changes.
    val presets = remember(catalog) { catalog.display(BuiltInPresets.all) }
    var showPresets by remember { mutableStateOf(false) }
    val presetNotice by viewModel.presetNotice.collectAsStateWithLifecycle()
    var showSettings by remember { mutableStateOf(false) }

    var showExport by remember { mutableStateOf(false) }
    val exportViewModel: ExportViewModel = viewModel()
    val exportState by exportViewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the fader reveals and still format across recreation. The
    // remember-held dialog flags reset instead.
    var speedFaderRevealed by rememberSaveable { mutableStateOf(false) }
    var slitFaderRevealed by rememberSaveable { mutableStateOf(false) }

    var stillFormat by rememberSaveable { mutableStateOf(StillFormat.JPEG) }

    // Configuration controls are enabled in every state except Scanning.
    val configEnabled = uiState !is ScanUiState.Scanning
    // Only OUTWARD and INWARD scans have two fronts.
    val twoFront = controls.scanMode == ScanMode.OUTWARD || controls.scanMode == ScanMode.INWARD

    // Preset export: the system picker chooses the destination document.
    var pendingExport by remember { mutableStateOf<String?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        val presetName = pendingExport
        // This is cleared before the null check, so a cancelled picker cannot leave a stale name
        // for a later export.
        pendingExport = null
        if (uri != null && presetName != null) {
            scope.launch {
                runCatching { graph.presetStore.exportTo(context.contentResolver, presetName, uri) }
                    .onFailure { error -> viewModel.notePresetIoError(error.message ?: "Preset export failed") }
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        val picked = uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            runCatching { viewModel.importPreset(context.contentResolver, picked) }
                .onFailure { error -> viewModel.notePresetIoError(error.message ?: "Preset import failed") }
        }
    }

    var pendingStorageAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val storageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) pendingStorageAction?.invoke()
        // This is cleared on denial too, so a later grant cannot run an old action.
        pendingStorageAction = null
    }

    // Microphone permission: a denial still runs the pending action, without audio.
    var pendingRecordAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val micLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        if (!granted) viewModel.notePresetIoError(
            "Recording without audio — microphone permission denied",
        )
        pendingRecordAction?.invoke()
        // This is cleared after it runs, so a later permission result cannot run it again.
        pendingRecordAction = null
    }

    // Announce record mode changes; skipped on the first composition.
    var recordModeInitialized by remember { mutableStateOf(false) }
    LaunchedEffect(recordMode) {
        if (recordModeInitialized) {
            Toast.makeText(
                context,
                if (recordMode == RecordMode.AUDIO_ONLY) "Audio-only" else "Video",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // The flag is held by plain remember, so after recreation the first run is silent again.
        recordModeInitialized = true
    }

    // Forward exposure compensation to the bound camera.
    LaunchedEffect(camera.value, controls.evIndex) {
        // This reruns when the camera binds or the EV index changes. While no camera is bound it
        // does nothing, and binding applies the current index.
        camera.value?.cameraControl?.setExposureCompensationIndex(controls.evIndex)
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Every pointer event counts as an interaction for auto-hide,
            // observed before the children handle it.
            .pointerInput(autoHideControls) {
                // The key restarts this block when the setting flips. With auto-hide off, touches
                // are not counted.
                if (!autoHideControls) return@pointerInput
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the event before the children and does not consume
                        // it, so the controls still get every touch.
                        awaitPointerEvent(PointerEventPass.Initial)
                        // Each touch must yield a new value, because a StateFlow drops a value
                        // equal to its current one and the hide countdown would not restart.
                        interactionCount.value += 1
                    }
                }
            },
    ) {
    }
}
