package dev.timefield.app.ui.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dev.timefield.app.AppGraph
import dev.timefield.app.camera.RecState
import dev.timefield.app.engine.LfoMaster
import dev.timefield.app.overlay.PinchZoom
import dev.timefield.app.ui.ScanUiState
import dev.timefield.app.ui.ScanViewModel
import dev.timefield.app.ui.canPlaySound
import dev.timefield.app.ui.export.ExportSheet
import dev.timefield.app.ui.export.ExportViewModel
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun CameraScreen(
    graph: AppGraph,
    viewModel: ScanViewModel,
    exportViewModel: ExportViewModel,
    modifier: Modifier = Modifier,
) {
    // maxHeight from the constraints drives the compact-layout decision, so it follows the space
    // actually given to this screen.
    BoxWithConstraints(modifier) {
        // Compact heights pin the faders to the top corners with a fixed track height.
        val isCompactHeight = CompactControlLayout.isCompactHeight(maxHeight)
        // Dp.Unspecified leaves the fader free to size its own track in the non-compact layout.
        val faderHeight = if (isCompactHeight) CompactControlLayout.compactTrackHeightDp(maxHeight).dp else Dp.Unspecified
        val faderAlign = if (isCompactHeight) Alignment.TopStart else Alignment.CenterStart
        val faderEndAlign = if (isCompactHeight) Alignment.TopEnd else Alignment.CenterEnd
        // Applied only in the compact layout, after the status bar and cutout insets.
        val faderTopPadding = 64.dp
        // Camera preview first; every later sibling draws on top of it.
        val cameraEffect = graph.effect
        val previewOnlyEffect = graph.previewOnlyEffect
        val recorder = graph.recorder
        val frontCam = controls.frontCamera
        val isScanning = uiState is ScanUiState.Scanning
        // Keeps the bound camera and reports its exposure range to the view model.
        val onCameraBound = remember(viewModel) {
            { cam: Camera? ->
                camera.value = cam
                // A null camera yields null EV info, so an unbind also clears the exposure range
                // in the view model.
                viewModel.onEvInfoChanged(cam?.cameraInfo?.exposureState?.toEvInfo())
            }
        }
        // Remembered so CameraPreview receives the same lambda across recompositions until graph
        // or viewModel changes.
        val onAnalysisBound = remember(graph, viewModel) {
            {
                // The controller is handed the analysis use case before the view model is told
                // that live analysis exists.
                analysis: ImageAnalysis,
                executor: Executor,
                ->
                graph.liveSonifyController.onAnalysisBound(analysis, executor)
                viewModel.onLiveAnalysisAvailable()
            }
        }
        val liveSonifyController = graph.liveSonifyController
        CameraPreview(
            cameraEffect = cameraEffect,
            previewOnlyEffect = previewOnlyEffect,
            recorder = recorder,
            frontCam = frontCam,
            isScanning = isScanning,
            onCameraBound = onCameraBound,
            onAnalysisBound = onAnalysisBound,
            onAnalysisUnbound = liveSonifyController::onAnalysisUnbound,
            onLiveAnalysisUnavailable = viewModel::onLiveAnalysisUnavailable,
            onRecordingUnavailable = viewModel::onRecordingUnavailable,
            modifier = Modifier.fillMaxSize(),
        )
        val lineLocked = controls.lineLocked
        ScanLineOverlay(
            compositionFlow = snapshot,
            slitGeometry = geometry,
            lineLocked = lineLocked,
            displayOpacity = uiOpacity,
            liveSwap = liveSwap,
            onLineDrag = viewModel::onLinePositionChanged,
            // Canvas tap → AF/AE metering at that point, only with a display and a bound camera.
            onCameraTapFocus = { p, contentSize ->
                val disp = view.display
                val cam = camera.value
                if (disp != null && cam != null) {
                    // The factory maps tap coordinates in contentSize space to sensor space using
                    // the display rotation, so p and contentSize must share the same coordinate
                    // space.
                    val factory = DisplayOrientedMeteringPointFactory(disp, cam.cameraInfo, contentSize.x, contentSize.y)
                    // Only autofocus and auto-exposure are metered at the point; white balance
                    // keeps its current region.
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
                    // zoomState.value can be null before CameraX has posted a zoom state; the
                    // pinch is then dropped.
                    cam.cameraInfo.zoomState.value?.let { ratioState ->
                        val ratio = PinchZoom.updateRatio(
                            ratioState.zoomRatio,
                            scale,
                            ratioState.minZoomRatio,
                            ratioState.maxZoomRatio,
                        )
                        // The new ratio is built from the last reported zoomRatio, so quick pinch
                        // events build on the latest reported value rather than on a ratio saved
                        // when the pinch began.
                        cam.cameraControl.setZoomRatio(ratio)
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Melt gestures sit on a separate sibling above the overlay, only while live swap is on.
        if (liveSwap) {
            // The Spacer draws nothing and exists only to carry the melt pointer input over the
            // full screen.
            Spacer(
                Modifier.fillMaxSize().meltGestures(
                    geometry = geometry,
                    onMeltStart = viewModel::onMeltStart,
                    onMeltMove = viewModel::onMeltMove,
                    onMeltEnd = viewModel::onMeltEnd,
                    onMeltFling = viewModel::onMeltFling,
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
        // The tap handler passes the mode as read at this composition, so the view model receives
        // the mode that was on screen.
        TopStatusBar(
            evInfo = controls.evInfo,
            evIndex = controls.evIndex,
            onEvIndex = viewModel::onEvIndexChanged,
            compositeMode = controls.compositeMode,
            onCompositeModeClick = { viewModel.onCompositeModeTapped(controls.compositeMode) },
            onShowPresets = { showPresets = true },
            onShowExport = { showExport = true },
            onShowSettings = { showSettings = true },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .autoFadeControls(controlsAlpha, controlsVisible),
        )
        // Edge faders: speed on the left, slit width on the right.
        EdgeFader(
            revealed = speedFaderRevealed,
            onToggle = { speedFaderRevealed = !speedFaderRevealed },
            value = controls.speedA,
            range = 0.02f..0.5f,
            onValueChange = { value -> if (value != controls.speedA) viewModel.onSpeedChanged(value) },
            valueText = "~${(1f / controls.speedA).roundToInt()} s",
            faderLabel = { Text("Speed") },
            side = FaderSide.LEFT,
            extraSlider = if (LfoMaster.faderSliderVisible(lineLfo)) {
                // The percentage is relative to the 0.3 maximum. A depth of 0.15 shows "50%", and
                // 0.3 shows "100%".
                FaderExtra(
                    label = "Drift",
                    value = lineLfo.driftDepth,
                    range = 0f..0.3f,
                    onValueChange = viewModel::onDriftDepthChanged,
                    valueText = "${(lineLfo.driftDepth / 0.3f * 100).roundToInt()}%",
                )
            } else {
                // A null extra leaves the fader with its single main slider.
                null
            },
            compact = isCompactHeight,
            fixedHeight = faderHeight,
            modifier = Modifier
                .align(faderAlign)
                .then(if (isCompactHeight) Modifier.statusBarsPadding().displayCutoutPadding().padding(start = 8.dp, top = faderTopPadding) else Modifier)
                .autoFadeControls(controlsAlpha, controlsVisible),
        )
        // Locale.US keeps the decimal point a dot on every device. The lower bound shows as
        // "0.002" and the upper bound as "0.250".
        EdgeFader(
            revealed = slitFaderRevealed,
            onToggle = { slitFaderRevealed = !slitFaderRevealed },
            value = controls.slitWidth,
            range = 0.002f..0.25f,
            onValueChange = viewModel::onSlitWidthChanged,
            valueText = "%.3f".format(Locale.US, controls.slitWidth),
            faderLabel = { Text("Slit") },
            side = FaderSide.RIGHT,
            extraSlider = if (LfoMaster.faderSliderVisible(lineLfo)) {
                // The depth is in radians and shown in degrees. The 0.79 maximum displays as
                // "±45°", and 0.1 displays as "±6°".
                FaderExtra(
                    label = "Rotate",
                    value = lineLfo.rotateDepth,
                    range = 0f..0.79f,
                    onValueChange = viewModel::onRotateDepthChanged,
                    valueText = "±${Math.toDegrees(lineLfo.rotateDepth.toDouble()).roundToInt()}°",
                )
            } else {
                // A null extra leaves the fader with its single main slider.
                null
            },
            compact = isCompactHeight,
            fixedHeight = faderHeight,
            modifier = Modifier
                .align(faderEndAlign)
                .then(if (isCompactHeight) Modifier.statusBarsPadding().displayCutoutPadding().padding(end = 8.dp, top = faderTopPadding) else Modifier)
                .autoFadeControls(controlsAlpha, controlsVisible),
        )
        // Placed last among the controls, so it draws over the scrim and the faders at the bottom.
        ScanControls(
            uiState = uiState,
            controls = controls,
            saveState = saveState,
            recording = recording,
            recordingUnavailable = recordingUnavailable,
            recordMode = recordMode,
            stillFormat = stillFormat,
            lineLocked = controls.lineLocked,
            lineLfoActive = lineLfo.active,
            liveSwap = liveSwap,
            backgroundLock = backgroundLock,
            liveSonifyOn = liveSonifyOn,
            liveSonifyUnavailable = liveSonifyUnavailable,
            onScanToggle = viewModel::onScanToggled,
            onLineLockToggle = viewModel::onLineLockToggled,
            onLineLfoToggle = viewModel::onLineLfoToggled,
            onLiveSwapToggle = viewModel::onLiveSwapToggled,
            onBackgroundLockToggle = viewModel::onBackgroundLockToggled,
            onLiveSonifyToggle = viewModel::onLiveSonifyToggled,
            onFlipCamera = viewModel::onFlipCamera,
            onClear = viewModel::onClearClicked,
            onSave = { fmt -> withStorageAccess { viewModel.onSaveClicked(fmt) } },
            onRecordModeToggle = viewModel::onRecordModeToggled,
            // Recording with live sonify needs the microphone; the start is deferred until it is granted.
            onRecord = {
                if (recording is RecState.Recording) {
                    // A running recording stops without any permission check; the microphone and
                    // storage gates apply only to starting.
                    viewModel.onRecordClicked()
                } else if (liveSonifyOn &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The start is stored before the permission request so that, once the result
                    // arrives, it can run still wrapped in storage access, just like the direct
                    // path below.
                    pendingRecordAction = { withStorageAccess { viewModel.onRecordClicked() } }
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    // Reached when live sonify is off or the microphone is already granted, so no
                    // deferral is needed.
                    withStorageAccess { viewModel.onRecordClicked() }
                }
            },
            onStillFormatToggle = viewModel::onStillFormatToggled,
            onSaveStateDismissed = viewModel::onSaveStateDismissed,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .autoFadeControls(controlsAlpha, controlsVisible),
        )

        // The sheet is composed only while the flag is set; its last callback clears the flag to
        // close it.
        if (showSettings) {
            SettingsSheet(
                controls,
                configEnabled,
                twoFront,
                stillFormat,
                overlayOpacity,
                viewModel::onOverlayOpacityChanged,
                liveSwap,
                viewModel::onLiveSwapChanged,
                meltDirection,
                viewModel::onMeltDirectionChanged,
                meltIntensity,
                viewModel::onMeltIntensityChanged,
                meltSliceSize,
                viewModel::onMeltSliceSizeChanged,
                { stillFormat = it },
                viewModel::onCompositeModeChanged,
                viewModel::onResetControls,
                viewModel::onCanvasSizeChanged,
                viewModel::onFrontCameraChanged,
                viewModel::onSpeedBChanged,
                viewModel::onSlitDirectionChanged,
                viewModel::onSlitCountChanged,
                viewModel::onSlitSpacingChanged,
                viewModel::onBlendChanged,
                viewModel::onFeedbackChanged,
                viewModel::onColorModeChanged,
                viewModel::onMirrorChanged,
                viewModel::onGrainChanged,
                viewModel::onVignetteChanged,
                viewModel::onResetLook,
                viewModel::onExposureLockChanged,
                viewModel::onFocusLockChanged,
                viewModel::onWhiteBalanceChanged,
                viewModel::onStabilizationChanged,
                viewModel::onFrameRateChanged,
                viewModel::onResolutionChanged,
                viewModel::onHdrChanged,
                viewModel::onCanvasChoiceChanged,
                canvasChoices,
                soundSettings,
                viewModel::onSoundBandChanged,
                viewModel::onSoundEnabledChanged,
                viewModel::onSoundVolumeChanged,
                viewModel::onSoundScaleChanged,
                viewModel::onSoundRootChanged,
                viewModel::onSoundOctavesChanged,
                viewModel::onSoundWaveformChanged,
                viewModel::onSoundReset,
                viewModel::onSoundTempoChanged,
                viewModel::onSoundPlay,
                viewModel::onSoundPause,
                viewModel::onSoundStop,
                viewModel::onSoundRewind,
                viewModel::onSoundLoopChanged,
                viewModel::onSoundReverbChanged,
                viewModel::onSoundDelayChanged,
                viewModel::onSoundPresetReset,
                viewModel::onSoundAttackChanged,
                viewModel::onSoundReleaseChanged,
                viewModel::onSoundFilterChanged,
                viewModel::onSoundResonanceChanged,
                viewModel::onSoundPanChanged,
                viewModel::onSoundDetuneChanged,
                viewModel::onSoundVoicesChanged,
                viewModel::onSoundMappingChanged,
                viewModel::onSoundSourceChanged,
                viewModel::onSoundThresholdChanged,
                viewModel::onSoundPreview,
                viewModel::onSoundExportLengthChanged,
                viewModel::onSoundExportFormatChanged,
                viewModel::onSoundSampleRateChanged,
                viewModel::onSoundNormalizeChanged,
                soundExportState,
                { withStorageAccess { viewModel.onExportWavClicked() } },
                soundPlaybackState,
                canPlaySound(uiState),
                playSource,
                tapeAvailable,
                liveSonifyUnavailable,
                viewModel::onPlaySoundClicked,
                viewModel::onStopSoundClicked,
                viewModel::onPlaySourceChanged,
                lineLfo,
                viewModel::onLineLfoActiveChanged,
                viewModel::onLineLfoRateChanged,
                viewModel::onLineLfoShapeChanged,
                viewModel::onLineLfoDriftRateChanged,
                viewModel::onLineLfoRotateRateChanged,
                viewModel::onLineLfoSyncChanged,
                viewModel::onLineLfoPhaseChanged,
                viewModel::onLineLfoTargetChanged,
                autoHideControls,
                viewModel::onAutoHideControlsChanged,
                uiOpacity,
                viewModel::onUiOpacityChanged,
                viewModel::onResetSettings,
                { showSettings = false },
            )
        }
        // Composed only while the flag is set; the close callback clears it.
        if (showPresets) {
            // The second argument is true only while no scan is running.
            PresetSheet(
                presets,
                uiState !is ScanUiState.Scanning,
                { showPresets = false },
                viewModel::onPresetApplied,
                viewModel::onPresetDeleted,
                viewModel::onPresetRenamed,
                viewModel::onPresetSaved,
                viewModel::onPresetFavoriteToggled,
                viewModel::onPresetMoved,
                { preset ->
                    pendingExport = preset
                    // pendingExport is set before the launch so the chosen preset is known when
                    // the document result returns. The suggested file name is the preset name plus
                    // ".json".
                    exportLauncher.launch("${preset.name}.json")
                },
                { importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
            )
        }
        // Composed only while the flag is set; the final callback clears it to close the sheet.
        if (showExport) {
            // The share intent grants read access to the content URI, so the receiving app can
            // open it without holding storage permission. A null chooser title lets the system
            // pick its default.
            ExportSheet(
                exportState,
                exportViewModel::onFormatChanged,
                exportViewModel::onResolutionChanged,
                exportViewModel::onDurationChanged,
                exportViewModel::onFrameRateChanged,
                exportViewModel::onQualityChanged,
                exportViewModel::onLoopChanged,
                exportViewModel::onIncludeAudioChanged,
                exportViewModel::onRangeChanged,
                exportViewModel::onStartExport,
                exportViewModel::onCancelExport,
                exportViewModel::onRetry,
                exportViewModel::onReset,
                { uri, output ->
                    val send = Intent(Intent.ACTION_SEND)
                        .setType(output.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, null))
                },
                { showExport = false },
            )
        }
        // The banner and its timer exist only while a notice is non-null.
        notice?.let { message ->
            LaunchedEffect(message) {
                // Keyed on the message, so a new notice restarts the four-second timer. Tapping
                // the banner removes it from composition and cancels the pending delay.
                delay(4_000)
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
                // A hint is appended to the message text.
                Text(message + "  (tap to dismiss)", Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
