package dev.timefield.app.ui

import dev.timefield.app.engine.CompletionPolicy
import dev.timefield.app.engine.LineLfoConfig
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode

/**
 * Apply a preset's scan setup onto [base]. Fields the preset doesn't carry keep their values
 * from [base].
 */
fun Preset.toControlsState(base: ControlsState): ControlsState =
    base.copy(
        scanMode = scanMode,
        continuous = continuous,
        sourceMode = sourceMode,
        speedsLinked = speedsLinked,
        speedA = speedA,
        speedB = speedB,
        slitWidth = slitWidth,
        slitSoftness = slitSoftness,
        compositeMode = compositeMode,
        opacity = opacity,
        completionPolicy = completionPolicy,
        rotationContinuity = rotationContinuity,
        smoothChanges = smoothing,
        canvasResolution = canvasResolution,
        slitShape = slitShape,
        shapeDepth = shapeDepth,
        shapeSpatialFreq = shapeSpatialFreq,
        waveSpeed = waveSpeed,
        envFalloff = envFalloff,
        mirrored = mirrored,
        breatheRate = breatheRate,
        motionSmoothing = motionSmoothing,
        deviceMotionEnabled = deviceMotionEnabled,
        jiggleEnabled = jiggleEnabled,
        jiggleSensitivity = jiggleSensitivity,
        tiltMoveEnabled = tiltMoveEnabled,
        moveSensitivity = moveSensitivity,
        lineLfoDriftEnabled = lineLfoDriftEnabled,
        lineLfoDriftWaveform = lineLfoDriftWaveform,
        lineLfoDriftRateHz = lineLfoDriftRateHz,
        lineLfoDriftDepth = lineLfoDriftDepth,
        lineLfoRotateEnabled = lineLfoRotateEnabled,
        lineLfoRotateWaveform = lineLfoRotateWaveform,
        lineLfoRotateRateHz = lineLfoRotateRateHz,
        lineLfoRotateDepth = lineLfoRotateDepth,
    )

/**
 * Packs the eight line-LFO fields into one config, so that withLineLfo applied to the result gives
 * back the same values.
 */
fun ControlsState.toLineLfoConfig(): LineLfoConfig =
    LineLfoConfig(
        driftEnabled = lineLfoDriftEnabled,
        driftWaveform = lineLfoDriftWaveform,
        driftRateHz = lineLfoDriftRateHz,
        driftDepth = lineLfoDriftDepth,
        rotateEnabled = lineLfoRotateEnabled,
        rotateWaveform = lineLfoRotateWaveform,
        rotateRateHz = lineLfoRotateRateHz,
        rotateDepth = lineLfoRotateDepth,
    )

/**
 * Replaces only the eight line-LFO fields. Every other control keeps its value.
 */
fun ControlsState.withLineLfo(cfg: LineLfoConfig): ControlsState =
    copy(
        lineLfoDriftEnabled = cfg.driftEnabled,
        lineLfoDriftWaveform = cfg.driftWaveform,
        lineLfoDriftRateHz = cfg.driftRateHz,
        lineLfoDriftDepth = cfg.driftDepth,
        lineLfoRotateEnabled = cfg.rotateEnabled,
        lineLfoRotateWaveform = cfg.rotateWaveform,
        lineLfoRotateRateHz = cfg.rotateRateHz,
        lineLfoRotateDepth = cfg.rotateDepth,
    )

/** Build a Preset value object from the live controls state (for saving). */
fun presetFromControls(
    id: String,
    name: String,
    builtIn: Boolean,
    hint: String,
    c: ControlsState,
    line: ScanLine,
    sound: SoundSettings? = null,
): Preset =
    Preset(
        id,
        name,
        builtIn,
        hint,
        c.scanMode,
        c.continuous,
        c.sourceMode,
        line,
        0f,
        slitWidth = c.slitWidth,
        slitSoftness = c.slitSoftness,
        speedsLinked = c.speedsLinked,
        speedA = c.speedA,
        speedB = c.speedB,
        compositeMode = c.compositeMode,
        opacity = c.opacity,
        completionPolicy = c.completionPolicy,
        rotationContinuity = c.rotationContinuity,
        smoothing = c.smoothChanges,
        canvasResolution = c.canvasResolution,
        slitShape = c.slitShape,
        shapeDepth = c.shapeDepth,
        shapeSpatialFreq = c.shapeSpatialFreq,
        waveSpeed = c.waveSpeed,
        envFalloff = c.envFalloff,
        mirrored = c.mirrored,
        breatheRate = c.breatheRate,
        motionSmoothing = c.motionSmoothing,
        deviceMotionEnabled = c.deviceMotionEnabled,
        jiggleEnabled = c.jiggleEnabled,
        jiggleSensitivity = c.jiggleSensitivity,
        tiltMoveEnabled = c.tiltMoveEnabled,
        moveSensitivity = c.moveSensitivity,
        lineLfoDriftEnabled = c.lineLfoDriftEnabled,
        lineLfoDriftWaveform = c.lineLfoDriftWaveform,
        lineLfoDriftRateHz = c.lineLfoDriftRateHz,
        lineLfoDriftDepth = c.lineLfoDriftDepth,
        lineLfoRotateEnabled = c.lineLfoRotateEnabled,
        lineLfoRotateWaveform = c.lineLfoRotateWaveform,
        lineLfoRotateRateHz = c.lineLfoRotateRateHz,
        lineLfoRotateDepth = c.lineLfoRotateDepth,
        sound = sound,
    )

/**
 * The sound to use for a preset: its custom [Preset.sound] if it carries one (clamped for the UI),
 * otherwise [current] — i.e. presets without their own sound keep whatever the user last set.
 */
fun Preset.applySoundTo(current: SoundSettings): SoundSettings = sound?.clampedForUi() ?: current

/**
 * Steps through the enum's declaration order and wraps at the end. With three entries, index 2
 * goes to (2 + 1) % 3 = 0, the first entry.
 */
internal fun nextScanMode(current: ScanMode): ScanMode =
    ScanMode.entries[(ScanMode.entries.indexOf(current) + 1) % ScanMode.entries.size]

// Scan modes and melting form one cycle: stepping the mode control walks the scan modes in order,
// then continues into melting, wrapping back to the first scan mode after melting.
internal fun currentModeStep(scanMode: ScanMode, melting: Boolean): ModeCycleStep =
    if (melting) ModeCycleStep.Melt else ModeCycleStep.Scan(scanMode)

/**
 * The cycle is every ScanMode in declaration order, then Melt. Melt returns to CLASSIC.
 */
internal fun nextModeStep(current: ModeCycleStep): ModeCycleStep = when (current) {
    is ModeCycleStep.Scan -> {
        val scans = ScanMode.entries
        val idx = scans.indexOf(current.mode)
        // Only the last scan mode hands over to Melt. Any other mode advances to the next enum
        // entry.
        if (idx == scans.lastIndex) ModeCycleStep.Melt else ModeCycleStep.Scan(scans[idx + 1])
    }
    ModeCycleStep.Melt -> ModeCycleStep.Scan(ScanMode.CLASSIC)
}

/** Continuous sampling is not available on Inward. */
internal fun continuousAvailable(mode: ScanMode): Boolean =
    mode != ScanMode.INWARD

/**
 * A slit shape applies only to single-edge, non-continuous scans. Inward, dual-sided and
 * continuous sampling all hide it.
 */
internal fun shapeAvailable(mode: ScanMode, continuous: Boolean): Boolean =
    mode != ScanMode.INWARD && mode != ScanMode.DUAL_SIDED && !continuous

/**
 * This is the inverse of currentTimeMode for every mode but CONTINUOUS. That mode is carried by
 * the separate continuous flag instead.
 */
internal fun TimeMode.toCompletionPolicy(): CompletionPolicy = when (this) {
    TimeMode.STOP -> CompletionPolicy.STOP
    TimeMode.REVERSE -> CompletionPolicy.REVERSE
    TimeMode.PING_PONG -> CompletionPolicy.PING_PONG
    TimeMode.LOOP -> CompletionPolicy.LOOP_REPEAT
    // CONTINUOUS has no completion policy of its own; fall back to STOP.
    TimeMode.CONTINUOUS -> CompletionPolicy.STOP
}

/** Time mode shown for the current settings: continuous sampling wins over the completion policy. */
internal fun currentTimeMode(continuous: Boolean, policy: CompletionPolicy): TimeMode = when {
    // Checked first, so the stored policy is ignored while continuous sampling is on.
    continuous -> TimeMode.CONTINUOUS
    else -> when (policy) {
        CompletionPolicy.STOP -> TimeMode.STOP
        CompletionPolicy.REVERSE -> TimeMode.REVERSE
        CompletionPolicy.PING_PONG -> TimeMode.PING_PONG
        CompletionPolicy.LOOP_REPEAT -> TimeMode.LOOP
    }
}

/**
 * Cycles TimeMode in declaration order. CONTINUOUS is dropped from the cycle when it is
 * unavailable.
 */
internal fun nextTimeMode(current: TimeMode, continuousAvailable: Boolean): TimeMode {
    val order = TimeMode.entries.filter { it != TimeMode.CONTINUOUS || continuousAvailable }
    // If current was filtered out, this is -1, and (-1 + 1).mod(size) wraps to the first remaining
    // mode.
    val idx = order.indexOf(current)
    return order[(idx + 1).mod(order.size)]
}

/** Scan action-button label from scan state. While scanning, taps toggle Pause / Resume. */
internal fun scanButtonLabel(uiState: ScanUiState): String = when (uiState) {
    // Idle and Complete both start a new scan. Only Scanning toggles pause.
    ScanUiState.Idle -> "Scan"
    is ScanUiState.Scanning -> if (uiState.paused) "Resume" else "Pause"
    ScanUiState.Complete -> "Scan again"
}
