/*
 * Builds the camera screen's settings bottom sheet: a scrollable column of titled sections whose
 * controls draw their values from the arguments and report every change through a matching
 * callback. The sheet keeps no setting state of its own, only a flag that holds back the body
 * until it is set. Dimming comes from three flags worked out by the caller or here: configEnabled,
 * shapeEnabled and canPlaySound. Shared private row builders give each switch, slider and chip
 * group the same layout and the same 38% alpha when disabled. Small formatters and enum label
 * functions turn values into the text shown beside each control.
 */
package dev.timefield.app.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.CanvasResolution
import dev.timefield.app.engine.CompletionPolicy
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.engine.LineLfoConfig
import dev.timefield.app.engine.RotationContinuity
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.Waveform
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.engine.swap.MeltGradient
import dev.timefield.app.ui.ArpDivision
import dev.timefield.app.ui.ArpMode
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.PlaySource
import dev.timefield.app.ui.SoundScale
import dev.timefield.app.ui.SoundSettings
import dev.timefield.app.ui.continuousAvailable
import dev.timefield.app.ui.shapeAvailable
import dev.timefield.app.ui.export.OptionRows
import dev.timefield.app.ui.export.directionLabel
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Settings panel — a bottom sheet with every scan, look, motion and sound setting that has no
 * control of its own on the camera screen. Each control shows the view model's state and calls
 * the view model's own handler; structural settings dim while a scan runs ([configEnabled] is
 * false), shape settings dim where the mode can't carry a shape, and play / export dim while
 * there is nothing to sonify ([canPlaySound] is false).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun SettingsSheet(
    controls: ControlsState,
    configEnabled: Boolean,
    twoFront: Boolean,
    stillFormat: StillFormat,
    overlayOpacity: Float,
    onOverlayOpacityChanged: (Float) -> Unit,
    liveSwap: Boolean,
    onLiveSwapChanged: (Boolean) -> Unit,
    meltDirection: SlitDirection,
    onMeltDirectionSelected: (SlitDirection) -> Unit,
    meltIntensity: Float,
    onMeltIntensityChanged: (Float) -> Unit,
    meltSliceSize: Float,
    onMeltSliceSizeChanged: (Float) -> Unit,
    onStillFormatSelected: (StillFormat) -> Unit,
    onCompositeModeSelected: (CompositeMode) -> Unit,
    onResetAll: () -> Unit,
    onCanvasResolutionSelected: (CanvasResolution) -> Unit,
    onScanModeSelected: (ScanMode) -> Unit,
    onSpeedsChanged: (Float, Float) -> Unit,
    onContinuousToggled: () -> Unit,
    onSourceModeSelected: (SourceMode) -> Unit,
    onSpeedsLinkedToggled: () -> Unit,
    onOpacityChanged: (Float) -> Unit,
    onSlitSoftnessChanged: (Float) -> Unit,
    onShapeKindChanged: (Waveform?) -> Unit,
    onMirroredToggled: (Boolean) -> Unit,
    onShapeDepthChanged: (Float) -> Unit,
    onShapeFreqChanged: (Float) -> Unit,
    onWaveSpeedChanged: (Float) -> Unit,
    onEnvFalloffChanged: (Float) -> Unit,
    onBreatheRateChanged: (Float) -> Unit,
    onSmoothChangesToggled: () -> Unit,
    onMotionSmoothingChanged: (Float) -> Unit,
    onCompletionPolicySelected: (CompletionPolicy) -> Unit,
    onRotationContinuitySelected: (RotationContinuity) -> Unit,
    onDeviceMotionEnabledChanged: (Boolean) -> Unit,
    onJiggleEnabledChanged: (Boolean) -> Unit,
    onJiggleSensitivityChanged: (Float) -> Unit,
    onTiltMoveEnabledChanged: (Boolean) -> Unit,
    onMoveSensitivityChanged: (Float) -> Unit,
    canvasChoices: List<CanvasResolution>,
    soundSettings: SoundSettings,
    onPitchRangeChanged: (Float, Float) -> Unit,
    onScaleSelected: (SoundScale) -> Unit,
    onRootSemitoneChanged: (Int) -> Unit,
    onGammaChanged: (Float) -> Unit,
    onGateChanged: (Float) -> Unit,
    onColumnsPerSecondChanged: (Float) -> Unit,
    onLockToScanDurationToggled: () -> Unit,
    onStereoWidthChanged: (Float) -> Unit,
    onRotateScore90Toggled: () -> Unit,
    onTemporalPlaybackToggled: () -> Unit,
    onReversePitchAxisToggled: () -> Unit,
    onTransposeSemitonesChanged: (Float) -> Unit,
    onDelayEnabledToggled: () -> Unit,
    onDelayTimeMsChanged: (Float) -> Unit,
    onDelayFeedbackChanged: (Float) -> Unit,
    onDelayMixChanged: (Float) -> Unit,
    onReverbEnabledToggled: () -> Unit,
    onReverbRoomSizeChanged: (Float) -> Unit,
    onReverbDampingChanged: (Float) -> Unit,
    onReverbMixChanged: (Float) -> Unit,
    onSmoothingMsChanged: (Float) -> Unit,
    onAttackMsChanged: (Float) -> Unit,
    onReleaseMsChanged: (Float) -> Unit,
    onToneChanged: (Float) -> Unit,
    onMaxVoicesChanged: (Int) -> Unit,
    onVoiceStickinessChanged: (Float) -> Unit,
    onGlideMsChanged: (Float) -> Unit,
    onArpEnabledToggled: () -> Unit,
    onBpmChanged: (Float) -> Unit,
    onArpDivisionSelected: (ArpDivision) -> Unit,
    onArpModeSelected: (ArpMode) -> Unit,
    onGateLengthChanged: (Float) -> Unit,
    soundExportState: SoundExportState,
    onExportWav: () -> Unit,
    onSoundExportDismissed: () -> Unit,
    soundPlaybackState: PlaybackState,
    canPlaySound: Boolean,
    playSource: PlaySource,
    tapeAvailable: Boolean,
    liveSonifyUnavailable: Boolean,
    onPlaySound: () -> Unit,
    onStopSound: () -> Unit,
    onPlaySourceSelected: (PlaySource) -> Unit,
    lineLfo: LineLfoConfig,
    onLfoDriftEnabledChanged: (Boolean) -> Unit,
    onLfoDriftWaveformSelected: (Waveform) -> Unit,
    onLfoDriftRateHzChanged: (Float) -> Unit,
    onLfoDriftDepthChanged: (Float) -> Unit,
    onLfoRotateEnabledChanged: (Boolean) -> Unit,
    onLfoRotateWaveformSelected: (Waveform) -> Unit,
    onLfoRotateRateHzChanged: (Float) -> Unit,
    onLfoRotateDepthChanged: (Float) -> Unit,
    autoHideControls: Boolean,
    onAutoHideControlsChanged: (Boolean) -> Unit,
    uiOpacity: Float,
    onUiOpacityChanged: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    // Opened fully, so the long body scrolls inside the sheet instead of half-hiding it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The body is composed one frame after the sheet itself, so the sheet starts its entrance at
    // once instead of waiting for the whole settings list.
    val bodyReady = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect starts once when the sheet enters composition and is not
    // restarted by later recompositions.
    LaunchedEffect(Unit) { bodyReadyEffect(bodyReady) }
    // Worked out once per composition from the scan mode and the continuous flag, then reused by
    // the shape hint, the shape options and every shape slider and switch.
    val shapeEnabled = shapeAvailable(controls.scanMode, controls.continuous)

    // Swipe-down and scrim taps go to onDismiss. Whether the sheet actually leaves the screen is
    // up to the caller.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The scroll modifier comes before the paddings, so the navigation-bar inset and margins
        // belong to the scrolled content and move with it instead of shrinking the visible area.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // The title and the lock notice sit above the early return, so they show on the
            // sheet's first frame.
            Text("Settings", style = MaterialTheme.typography.titleLarge)
            // configEnabled false is the running-scan case. Only the controls passed configEnabled
            // actually dim, so this text covers those rows.
            if (!configEnabled) {
                // Says why the structural rows below are dimmed.
                Text(
                    "Scan settings are locked while a scan runs.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Leaves only the Column lambda. Because bodyReady.value is read here, the Column
            // recomposes when the flag turns true and then emits every section below.
            if (!bodyReady.value) return@Column

            // ── Scan ──────────────────────────────────────────────────────────────────────────
            Section("Scan") {
                // The trailing lambda is the chip label. Selection is matched by equality against
                // controls.scanMode.
                ChoiceChips(ScanMode.entries, controls.scanMode, onScanModeSelected, configEnabled) { it.label }
                // Continuous needs both an idle scan and a scan mode that allows it. The row's new
                // Boolean is dropped because the handler is a no-argument toggle.
                SwitchRow(
                    "Continuous",
                    controls.continuous,
                    { onContinuousToggled() },
                    enabled = configEnabled && continuousAvailable(controls.scanMode),
                )
                // Unlike the other groups here, this one gets its labels from a function reference
                // instead of an enum property.
                ChoiceChips(SourceMode.entries, controls.sourceMode, onSourceModeSelected, configEnabled, ::sourceModeLabel)
                // A second speed exists only for the two-front modes.
                if (twoFront) {
                    // Not passed configEnabled, so this switch stays active while a scan runs. The
                    // toggle handler ignores the row's Boolean.
                    SwitchRow("Link speeds", controls.speedsLinked, { onSpeedsLinkedToggled() })
                    // The value text is the reciprocal of the speed, rounded. At 0.05 it reads
                    // "~20 s", at 0.5 "~2 s", at 0.02 "~50 s". controls.speedA is passed back
                    // unchanged so only B moves, and the slider is disabled while the speeds are
                    // linked.
                    SliderRow(
                        "Speed B",
                        controls.speedB,
                        0.02f..0.5f,
                        { b -> onSpeedsChanged(controls.speedA, b) },
                        "~${(1f / controls.speedB).roundToInt()} s",
                        enabled = !controls.speedsLinked,
                    )
                }
                // percent turns 0.35 into "35%". This slider has no enabled argument, so it is
                // never dimmed.
                SliderRow("Slit softness", controls.slitSoftness, 0f..1f, onSlitSoftnessChanged, percent(controls.slitSoftness))
                Subtitle("When a scan completes")
                // Policy chips lock with the other structural settings while a scan runs.
                ChoiceChips(CompletionPolicy.entries, controls.completionPolicy, onCompletionPolicySelected, configEnabled) { it.label }
                Subtitle("When the line turns")
                // Each rotation choice is a row with a label and a supporting line. configEnabled
                // is the positional enabled flag.
                OptionRows(
                    RotationContinuity.entries,
                    controls.rotationContinuity,
                    onRotationContinuitySelected,
                    configEnabled,
                    label = { it.label },
                    supporting = RotationSupportingFunction,
                )
            }

            // ── Slit shape ────────────────────────────────────────────────────────────────────
            Section("Slit shape") {
                // Explains why the whole section below is dimmed.
                if (!shapeEnabled) {
                    Hint("Shapes need a single-edge, non-continuous scan mode.")
                }
                // A null entry is prepended so that "no shape" is a choice like any waveform.
                // Selecting it passes null to onShapeKindChanged.
                OptionRows(
                    listOf<Waveform?>(null) + Waveform.entries,
                    controls.slitShape,
                    onShapeKindChanged,
                    shapeEnabled,
                    label = ShapeKindLabelFunction,
                    supporting = ShapeKindSupportingFunction,
                )
                // Depth has three decimals because its range tops out at 0.3. For example, 0.125
                // shows "0.125".
                SliderRow("Depth", controls.shapeDepth, 0f..0.3f, onShapeDepthChanged, decimal(controls.shapeDepth, 3), shapeEnabled)
                SliderRow("Frequency", controls.shapeSpatialFreq, 0f..8f, onShapeFreqChanged, decimal(controls.shapeSpatialFreq, 1), shapeEnabled)
                // The range is symmetric around zero, so negative rates are allowed. hz shows -1.5
                // as "-1.50 Hz".
                SliderRow("Wave speed", controls.waveSpeed, -4f..4f, onWaveSpeedChanged, hz(controls.waveSpeed), shapeEnabled)
                SliderRow("Falloff", controls.envFalloff, 0f..1f, onEnvFalloffChanged, percent(controls.envFalloff), shapeEnabled)
                // Unlike the toggle handlers above, onMirroredToggled receives the row's new
                // Boolean directly.
                SwitchRow("Mirrored", controls.mirrored, onMirroredToggled, shapeEnabled)
                SliderRow("Breathe rate", controls.breatheRate, 0f..2f, onBreatheRateChanged, hz(controls.breatheRate), shapeEnabled)
            }

            // ── Composite ─────────────────────────────────────────────────────────────────────
            Section("Composite") {
                // Passed true for enabled, so composite mode can be changed even while a scan
                // runs.
                OptionRows(
                    CompositeMode.entries,
                    controls.compositeMode,
                    onCompositeModeSelected,
                    true,
                    label = { it.label },
                    supporting = CompositeSupportingFunction,
                )
                // This is the opacity the ALPHA supporting text refers to.
                SliderRow("Opacity", controls.opacity, 0f..1f, onOpacityChanged, percent(controls.opacity))
                SwitchRow("Smooth changes", controls.smoothChanges, { onSmoothChangesToggled() })
                SliderRow("Motion smoothing", controls.motionSmoothing, 0f..1f, onMotionSmoothingChanged, percent(controls.motionSmoothing))
            }

            // ── Canvas ────────────────────────────────────────────────────────────────────────
            Section("Canvas resolution") {
                // The chips come from canvasChoices, which the caller supplies, not from every
                // CanvasResolution entry. The selected chip is matched by equality.
                ChoiceChips(canvasChoices, controls.canvasResolution, onCanvasResolutionSelected, configEnabled) { it.label }
            }

            // ── Device motion ─────────────────────────────────────────────────────────────────
            Section("Device motion") {
                SwitchRow("Device motion", controls.deviceMotionEnabled, onDeviceMotionEnabledChanged)
                SwitchRow("Jiggle", controls.jiggleEnabled, onJiggleEnabledChanged)
                // The sensitivity sliders are not tied to their switches' state. percent(0.6f)
                // shows "60%".
                SliderRow("Jiggle sensitivity", controls.jiggleSensitivity, 0f..1f, onJiggleSensitivityChanged, percent(controls.jiggleSensitivity))
                SwitchRow("Tilt to move", controls.tiltMoveEnabled, onTiltMoveEnabledChanged)
                SliderRow("Move sensitivity", controls.moveSensitivity, 0f..1f, onMoveSensitivityChanged, percent(controls.moveSensitivity))
            }

            // ── Line LFO ──────────────────────────────────────────────────────────────────────
            Section("Line LFO") {
                SwitchRow("Drift", lineLfo.driftEnabled, onLfoDriftEnabledChanged)
                // enabled is left at its default, so the LFO waveform chips never dim. label is
                // named because enabled is skipped.
                ChoiceChips(Waveform.entries, lineLfo.driftWaveform, onLfoDriftWaveformSelected, label = ::waveformLabel)
                SliderRow("Drift rate", lineLfo.driftRateHz, 0f..2f, onLfoDriftRateHzChanged, hz(lineLfo.driftRateHz))
                // decimal(0.05, 3) gives "0.050".
                SliderRow("Drift depth", lineLfo.driftDepth, 0f..0.3f, onLfoDriftDepthChanged, decimal(lineLfo.driftDepth, 3))
                SwitchRow("Rotate", lineLfo.rotateEnabled, onLfoRotateEnabledChanged)
                ChoiceChips(Waveform.entries, lineLfo.rotateWaveform, onLfoRotateWaveformSelected, label = ::waveformLabel)
                SliderRow("Rotate rate", lineLfo.rotateRateHz, 0f..2f, onLfoRotateRateHzChanged, hz(lineLfo.rotateRateHz))
                // The depth is handled in radians and shown in degrees. The upper bound of 0.79
                // rad shows as "±45°", and 0.2 rad rounds to "±11°".
                SliderRow(
                    "Rotate depth",
                    lineLfo.rotateDepth,
                    0f..0.79f,
                    onLfoRotateDepthChanged,
                    "±${Math.toDegrees(lineLfo.rotateDepth.toDouble()).roundToInt()}°",
                )
            }

            // ── Camera overlay and melt ───────────────────────────────────────────────────────
            Section("Overlay") {
                // This overlay opacity arrives as a loose argument, separate from controls.opacity
                // in the Composite section.
                SliderRow("Camera overlay", overlayOpacity, 0f..1f, onOverlayOpacityChanged, percent(overlayOpacity))
                SwitchRow("Live swap (melt)", liveSwap, onLiveSwapChanged)
                ChoiceChips(SlitDirection.entries, meltDirection, onMeltDirectionSelected, label = ::directionLabel)
                // The upper bound comes from MeltGradient, so the slider follows that constant.
                // decimal keeps two places.
                SliderRow("Melt intensity", meltIntensity, 0f..MeltGradient.MAX_OFFSET_PER_SLICE, onMeltIntensityChanged, decimal(meltIntensity, 2))
                // The view model floors the slice size at 1/960 of the frame; the slider offers up
                // to a tenth of it.
                SliderRow("Melt slice size", meltSliceSize, MeltGradient.MIN_SLICE_SIZE..0.1f, onMeltSliceSizeChanged, decimal(meltSliceSize, 4))
            }

            // ── Display ───────────────────────────────────────────────────────────────────────
            Section("Display") {
                // The display settings are plain arguments, not part of ControlsState.
                SwitchRow("Auto-hide controls", autoHideControls, onAutoHideControlsChanged)
                SliderRow("Controls opacity", uiOpacity, 0f..1f, onUiOpacityChanged, percent(uiOpacity))
                Subtitle("Still format")
                // The chip text is the enum constant's name as declared.
                ChoiceChips(StillFormat.entries, stillFormat, onStillFormatSelected) { it.name }
            }

            // ── Sound ─────────────────────────────────────────────────────────────────────────
            Section("Sound") {
                // A short alias for the many reads below.
                val s = soundSettings
                // Both ends are rounded to whole hertz for display, so 110.4–880.6 reads "110–881
                // Hz".
                Text(
                    "Pitch range ${s.pitchLowHz.roundToInt()}–${s.pitchHighHz.roundToInt()} Hz",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // One slider carries both ends. Each drag passes start and end together, so the
                // handler always gets a consistent pair. The outer limits come from SoundSettings.
                RangeSlider(
                    value = s.pitchLowHz..s.pitchHighHz,
                    onValueChange = { r -> onPitchRangeChanged(r.start, r.endInclusive) },
                    valueRange = SoundSettings.MIN_PITCH_HZ..SoundSettings.MAX_PITCH_HZ,
                    modifier = Modifier.semantics { contentDescription = "Pitch range" },
                )
                Subtitle("Scale")
                // Scale rows are always enabled, with label and supporting text supplied as named
                // function values.
                OptionRows(
                    SoundScale.entries,
                    s.scale,
                    onScaleSelected,
                    true,
                    label = ScaleLabelFunction,
                    supporting = ScaleSupportingFunction,
                )
                // steps counts the stops between the two ends, so 10 gives 12 positions, one per
                // semitone from C to B. The float is rounded before it reaches the handler. The
                // name lookup is clamped to 0–11, so a stored 14 would show "B" instead of
                // throwing.
                SliderRow(
                    "Root",
                    s.rootSemitone.toFloat(),
                    0f..11f,
                    { onRootSemitoneChanged(it.roundToInt()) },
                    NOTE_NAMES[s.rootSemitone.coerceIn(0, 11)],
                    steps = 10,
                )
                // 47 inner stops plus the two ends give 49 positions, one per semitone from -24 to
                // +24. A value of 7.0 shows "7 st".
                SliderRow("Transpose", s.transposeSemitones, -24f..24f, onTransposeSemitonesChanged, "${s.transposeSemitones.roundToInt()} st", steps = 47)
                SliderRow("Gamma", s.gamma, 0.2f..5f, onGammaChanged, decimal(s.gamma, 2))
                SliderRow("Gate", s.gate, 0f..1f, onGateChanged, decimal(s.gate, 2))
                // Disabled while the rate is locked to the scan duration, since the lock switch
                // below then takes over.
                SliderRow("Columns per second", s.columnsPerSecond, 1f..100f, onColumnsPerSecondChanged, decimal(s.columnsPerSecond, 1), enabled = !s.lockToScanDuration)
                SwitchRow("Lock to scan duration", s.lockToScanDuration, { onLockToScanDurationToggled() })
                SliderRow("Stereo width", s.stereoWidth, 0f..1f, onStereoWidthChanged, percent(s.stereoWidth))
                SwitchRow("Rotate score 90°", s.rotateScore90, { onRotateScore90Toggled() })
                // The three sound toggles above all use no-argument handlers, so the row's Boolean
                // is dropped.
                SwitchRow("Temporal playback", s.temporalPlayback, { onTemporalPlaybackToggled() })
                SwitchRow("Reverse pitch axis", s.reversePitchAxis, { onReversePitchAxisToggled() })

                Subtitle("Voice")
                // ms rounds to whole milliseconds, so 12.6 shows "13 ms".
                SliderRow("Smoothing", s.smoothingMs, 0f..500f, onSmoothingMsChanged, ms(s.smoothingMs))
                SliderRow("Attack", s.attackMs, 0f..2000f, onAttackMsChanged, ms(s.attackMs))
                SliderRow("Release", s.releaseMs, 0f..5000f, onReleaseMsChanged, ms(s.releaseMs))
                SliderRow("Tone", s.tone, 0f..1f, onToneChanged, percent(s.tone))
                // 15 inner stops give 17 integer positions from 0 to 16. Zero is shown as "All"
                // rather than as a count.
                SliderRow(
                    "Max voices",
                    s.maxVoices.toFloat(),
                    0f..16f,
                    { onMaxVoicesChanged(it.roundToInt()) },
                    if (s.maxVoices == 0) "All" else s.maxVoices.toString(),
                    steps = 15,
                )
                SliderRow("Voice stickiness", s.voiceStickiness, 0f..1f, onVoiceStickinessChanged, percent(s.voiceStickiness))
                SliderRow("Glide", s.glideMs, 0f..2000f, onGlideMsChanged, ms(s.glideMs))

                Subtitle("Delay")
                SwitchRow("Delay", s.delayEnabled, { onDelayEnabledToggled() })
                // Each delay slider takes s.delayEnabled as its enabled flag, so all three dim
                // together when the delay is off.
                SliderRow("Delay time", s.delayTimeMs, 40f..1200f, onDelayTimeMsChanged, ms(s.delayTimeMs), s.delayEnabled)
                // The feedback ceiling of 0.85 shows as "85%" at the top of the slider.
                SliderRow("Delay feedback", s.delayFeedback, 0f..0.85f, onDelayFeedbackChanged, percent(s.delayFeedback), s.delayEnabled)
                SliderRow("Delay mix", s.delayMix, 0f..1f, onDelayMixChanged, percent(s.delayMix), s.delayEnabled)

                Subtitle("Reverb")
                SwitchRow("Reverb", s.reverbEnabled, { onReverbEnabledToggled() })
                // Reverb sliders follow the same pattern, dimming with s.reverbEnabled.
                SliderRow("Room size", s.reverbRoomSize, 0f..1f, onReverbRoomSizeChanged, percent(s.reverbRoomSize), s.reverbEnabled)
                SliderRow("Damping", s.reverbDamping, 0f..1f, onReverbDampingChanged, percent(s.reverbDamping), s.reverbEnabled)
                SliderRow("Reverb mix", s.reverbMix, 0f..1f, onReverbMixChanged, percent(s.reverbMix), s.reverbEnabled)

                Subtitle("Arpeggiator")
                SwitchRow("Arpeggiator", s.arpEnabled, { onArpEnabledToggled() })
                // The tempo, the division and mode chips and the gate length all dim when the
                // arpeggiator is off.
                SliderRow("Tempo", s.bpm, 40f..240f, onBpmChanged, "${s.bpm.roundToInt()} bpm", s.arpEnabled)
                ChoiceChips(ArpDivision.entries, s.arpDivision, onArpDivisionSelected, s.arpEnabled, ::divisionLabel)
                ChoiceChips(ArpMode.entries, s.arpMode, onArpModeSelected, s.arpEnabled, ::arpModeLabel)
                SliderRow("Gate length", s.gateLength, 0.05f..1f, onGateLengthChanged, percent(s.gateLength), s.arpEnabled)

                Subtitle("Play")
                // The tape is filled by live sonification, so it can only be chosen once a tape
                // exists and live analysis works on this device.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Canvas is always selectable. Tape needs both tapeAvailable and live
                    // sonification working, for example a false tapeAvailable greys the Tape chip
                    // even on a capable device.
                    PlaySource.entries.forEach { source ->
                        FilterChip(
                            selected = playSource == source,
                            onClick = { onPlaySourceSelected(source) },
                            label = { Text(if (source == PlaySource.CANVAS) "Canvas" else "Tape") },
                            enabled = source == PlaySource.CANVAS || (tapeAvailable && !liveSonifyUnavailable),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One slot switches between Stop and Play according to the playback state.
                    // Stop is never dimmed, so playback can always be stopped.
                    if (soundPlaybackState == PlaybackState.PLAYING) {
                        Button(onClick = onStopSound, modifier = Modifier.weight(1f)) { Text("Stop") }
                    } else {
                        Button(onClick = onPlaySound, enabled = canPlaySound, modifier = Modifier.weight(1f)) { Text("Play") }
                    }
                    // Disabled during an export as well as when there is nothing to sonify, so a
                    // second export cannot start while one is running.
                    OutlinedButton(
                        onClick = onExportWav,
                        enabled = canPlaySound && soundExportState != SoundExportState.Exporting,
                        modifier = Modifier.weight(1f),
                    ) { Text("Export WAV") }
                }
                // Shown while both Play and Export are dimmed for lack of a scan.
                if (!canPlaySound) Hint("Scan something first to hear it.")
                // Idle shows nothing and Exporting shows a hint. Both end states show a message
                // with an OK button that calls onSoundExportDismissed.
                when (soundExportState) {
                    SoundExportState.Idle -> Unit
                    SoundExportState.Exporting -> Hint("Exporting WAV…")
                    is SoundExportState.Exported -> ExportResultRow("WAV saved to Music/Timefield", onSoundExportDismissed)
                    is SoundExportState.Failed -> ExportResultRow(soundExportState.reason, onSoundExportDismissed)
                }
            }

            // Sets the reset button apart from the last section with the same divider spacing the
            // sections use.
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            // Puts every setting above back at its default, keeping only the camera choice.
            OutlinedButton(onClick = onResetAll, modifier = Modifier.fillMaxWidth()) { Text("Reset all settings") }
            // Bottom breathing room below the reset button.
            Column(Modifier.padding(bottom = 24.dp)) {}
        }
    }
}

/** Root names for the 0–11 semitone offset from C. */
private val NOTE_NAMES = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

/**
 * Section emits straight into the caller's Column: a divider, the title, then the content.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Emitted straight into the caller's Column, so consecutive sections are split by this divider
    // with 16 dp above and below.
    HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 4.dp))
    // The content is called inline in the same Column, so its rows stack directly under the title.
    content()
}

@Composable
private fun Subtitle(text: String) {
    // Extra top padding sets a subheading apart from the row above it.
    Text(text, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
private fun Hint(text: String) {
    // Muted small text, used for explanations of dimmed controls and for export progress.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun ExportResultRow(message: String, onDismiss: () -> Unit) {
    // Shared by the saved and failed export states. Only the message differs, and OK hands control
    // back to the caller.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes the remaining width, so long failure reasons wrap while OK keeps its
        // size.
        Text(message, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onDismiss) { Text("OK") }
    }
}

/**
 * A labelled switch; the whole row is one toggle target, so the label and the switch are
 * announced and tapped together.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // The 48 dp minimum height gives the row a comfortable touch target, and toggleable passes the
    // inverted value to onCheckedChange on each tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 0.38 alpha matches the dimming used by SliderRow, so disabled labels look the same
        // throughout the sheet.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f),
            modifier = Modifier.weight(1f),
        )
        // onCheckedChange is null so the row stays the single click target.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * A labelled slider with its value as text. The slider carries the label as its content
 * description, so it is announced (and found) by name.
 */
@Composable
private fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    valueText: String,
    enabled: Boolean = true,
    steps: Int = 0,
) {
    // Computed once so the label and the value text fade together.
    val alpha = if (enabled) 1f else 0.38f
    // The value text sits on the right and the slider takes a separate line beneath.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
            modifier = Modifier.weight(1f),
        )
        Text(
            valueText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
        )
    }
    // Only the displayed position is clamped, and valueText still shows the raw value. A stored
    // 0.4 on a 0..0.3 slider sits at the end while its text reads "0.400". onValueChange fires
    // only when the user drags.
    Slider(
        value = value.coerceIn(range.start, range.endInclusive),
        onValueChange = onValueChange,
        valueRange = range,
        steps = steps,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
    )
}

/** One FilterChip per option, wrapping onto new lines as needed. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
    label: (T) -> String,
) {
    // Wraps chips onto new lines when they don't fit. An enabled flag of false dims every chip,
    // including the selected one.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each option gets one chip, and the chip whose option equals selected is shown as
        // selected.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                enabled = enabled,
            )
        }
    }
}

// Value texts; Locale.US keeps the decimal point a dot on every device.
private fun percent(v: Float): String = "${(v * 100).roundToInt()}%"

/**
 * The format pattern is built from digits, so digits 3 gives "%.3f" and 0.1234 becomes "0.123".
 */
private fun decimal(v: Float, digits: Int): String = "%.${digits}f".format(Locale.US, v)

/**
 * Always two decimals, so 0.5 shows "0.50 Hz".
 */
private fun hz(v: Float): String = "%.2f Hz".format(Locale.US, v)

/**
 * Rounds half up to whole milliseconds, with no decimal point involved.
 */
private fun ms(v: Float): String = "${v.roundToInt()} ms"

/**
 * These when expressions are exhaustive over the enums. Adding an entry breaks the build until a
 * label or supporting line is added here.
 */
internal fun scaleLabel(scale: SoundScale): String = when (scale) {
    // Main line of each scale row. scaleSupporting below supplies the line under it.
    SoundScale.CONTINUOUS -> "Continuous"
    SoundScale.CHROMATIC -> "Chromatic"
    SoundScale.MAJOR_PENTATONIC -> "Major pentatonic"
    SoundScale.MINOR_PENTATONIC -> "Minor pentatonic"
    SoundScale.HARMONIC_SERIES -> "Harmonic series"
    SoundScale.MAJOR -> "Major"
    SoundScale.MINOR -> "Minor"
    SoundScale.DORIAN -> "Dorian"
    SoundScale.WHOLE_TONE -> "Whole tone"
}

/**
 * Gives the second line shown under each scale option.
 */
internal fun scaleSupporting(scale: SoundScale): String = when (scale) {
    SoundScale.CONTINUOUS -> "Pitch follows the row exactly, no snapping"
    SoundScale.CHROMATIC -> "Snaps to every semitone"
    SoundScale.MAJOR_PENTATONIC -> "Five bright notes, never a clash"
    SoundScale.MINOR_PENTATONIC -> "Five dark, bluesy notes"
    SoundScale.HARMONIC_SERIES -> "Whole-number multiples of the root"
    SoundScale.MAJOR -> "The seven-note major scale"
    SoundScale.MINOR -> "The seven-note natural minor scale"
    SoundScale.DORIAN -> "Minor with a raised sixth"
    SoundScale.WHOLE_TONE -> "Six equal whole steps, dreamlike"
}

/** A null waveform is the straight slit. */
internal fun shapeKindLabel(waveform: Waveform?): String = when (waveform) {
    // The null case is handled before waveformLabel, which only takes non-null waveforms.
    null -> "Straight"
    else -> waveformLabel(waveform)
}

/**
 * Exhaustive over null and every waveform, so it matches the option list that prepends null.
 */
internal fun shapeKindSupporting(waveform: Waveform?): String = when (waveform) {
    null -> "No shape: a straight slit"
    Waveform.SINE -> "Smooth waves along the slit"
    Waveform.TRIANGLE -> "A zig-zag with straight flanks"
    Waveform.SAW -> "Ramps that drop back sharply"
    Waveform.RANDOM -> "A random level held over each cycle"
}

/**
 * The ALPHA line points to the Opacity slider that follows the composite options.
 */
internal fun compositeSupporting(mode: CompositeMode): String = when (mode) {
    CompositeMode.REPLACE -> "New slices overwrite the canvas"
    CompositeMode.ALPHA -> "New slices blend over the canvas at the opacity below"
    CompositeMode.LIGHTEN -> "Keeps the brighter of canvas and slice"
    CompositeMode.DARKEN -> "Keeps the darker of canvas and slice"
    CompositeMode.DIFFERENCE -> "Shows what changed between canvas and slice"
}

/**
 * Supporting lines for the "When the line turns" rows.
 */
internal fun rotationSupporting(rotation: RotationContinuity): String = when (rotation) {
    RotationContinuity.STRICT -> "Fronts keep their place as the line turns"
    RotationContinuity.WEDGE_FILL -> "The wedge a turn sweeps is filled in one go"
    RotationContinuity.REWRITE -> "Fronts restart from the turned line"
}

/**
 * Shared by the shape labels and both LFO waveform chip groups.
 */
private fun waveformLabel(waveform: Waveform): String = when (waveform) {
    Waveform.SINE -> "Sine"
    Waveform.TRIANGLE -> "Triangle"
    Waveform.SAW -> "Saw"
    Waveform.RANDOM -> "Random"
}

/**
 * Chip labels for the source modes in the Scan section.
 */
private fun sourceModeLabel(mode: SourceMode): String = when (mode) {
    SourceMode.MIRRORED -> "Mirrored source"
    SourceMode.SPLIT -> "Split source"
}

/**
 * Note-length labels for the division chips. The triplet is marked with "T".
 */
private fun divisionLabel(division: ArpDivision): String = when (division) {
    ArpDivision.QUARTER -> "1/4"
    ArpDivision.EIGHTH -> "1/8"
    ArpDivision.SIXTEENTH -> "1/16"
    ArpDivision.EIGHTH_TRIPLET -> "1/8 T"
}

/**
 * GATE is labelled "Chord" on its chip.
 */
private fun arpModeLabel(mode: ArpMode): String = when (mode) {
    ArpMode.GATE -> "Chord"
    ArpMode.UP -> "Up"
    ArpMode.DOWN -> "Down"
    ArpMode.UPDOWN -> "Up-down"
}
