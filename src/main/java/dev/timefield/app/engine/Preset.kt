package dev.timefield.app.engine

import dev.timefield.app.ui.SoundSettings

/**
 * A stored scan configuration: scan mode, source mode, origin line, slit geometry and shape,
 * speeds, compositing, motion lanes, line LFOs and an optional sound sidecar.
 */
data class Preset(
    val id: String,
    val name: String,
    val builtIn: Boolean,
    val sceneHint: String,
    val scanMode: ScanMode,
    /** Continuous-mode movement flag (default false). */
    val continuous: Boolean = false,
    val sourceMode: SourceMode,
    val originLine: ScanLine,
    /** Source time offset in seconds; must be finite. */
    val sourceOffsetS: Float,
    val slitWidth: Float,
    /** Slit edge softness; must be finite. */
    val slitSoftness: Float = 0f,
    val speedsLinked: Boolean,
    val speedA: Float,
    val speedB: Float,
    val compositeMode: CompositeMode,
    /** Composite opacity in [0,1]. */
    val opacity: Float,
    val completionPolicy: CompletionPolicy,
    val rotationContinuity: RotationContinuity,
    val smoothing: Boolean,
    val canvasResolution: CanvasResolution,
    /** Slit-shape waveform; null = no shape. */
    val slitShape: Waveform? = null,
    /** Shape-wave amplitude. */
    val shapeDepth: Float = 0.05f,
    /** Shape-wave spatial frequency. */
    val shapeSpatialFreq: Float = 2.0f,
    /** Shape-wave temporal speed. */
    val waveSpeed: Float = 0f,
    /** Shape-wave envelope falloff toward the slit ends. */
    val envFalloff: Float = 0f,
    /** Mirror the shaped slit about its center line. */
    val mirrored: Boolean = false,
    val breatheRate: Float = 0f,
    val motionSmoothing: Float = 0f,
    /** Master gate for the device-motion lanes. */
    val deviceMotionEnabled: Boolean = false,
    /** Enable flag of the jiggle lane. */
    val jiggleEnabled: Boolean = false,
    val jiggleSensitivity: Float = 0f,
    /** Enable flag of the tilt-move lane. */
    val tiltMoveEnabled: Boolean = false,
    val moveSensitivity: Float = 0f,
    /** Enable flag of the line LFO drift lane. */
    val lineLfoDriftEnabled: Boolean = false,
    /** LFO drift motion shape. */
    val lineLfoDriftWaveform: Waveform = Waveform.SINE,
    /** LFO drift cycle rate in Hz. */
    val lineLfoDriftRateHz: Float = 0f,
    /** LFO drift amplitude. */
    val lineLfoDriftDepth: Float = 0f,
    /** Enable flag of the line LFO rotate lane. */
    val lineLfoRotateEnabled: Boolean = false,
    /** LFO rotate motion shape. */
    val lineLfoRotateWaveform: Waveform = Waveform.SINE,
    /** LFO rotate cycle rate in Hz. */
    val lineLfoRotateRateHz: Float = 0f,
    /** LFO rotate amplitude. */
    val lineLfoRotateDepth: Float = 0f,
    /** Sound settings; null = none stored. */
    val sound: SoundSettings? = null,
    val schemaVersion: Int = PRESET_SCHEMA_VERSION,
) {
    // Every construction runs these checks, including data-class copy(). The first failing check
    // throws IllegalArgumentException with its message, so a preset with any bad field never
    // exists.
    init {
        // A strict "> 0f" test rejects zero, negatives and NaN, because every comparison with NaN
        // is false. The same holds for speedA and speedB.
        require(slitWidth > 0f) { "slitWidth must be positive" }
        require(slitSoftness.isFinite()) { "slitSoftness must be finite" }
        require(speedA > 0f) { "speedA must be positive" }
        require(speedB > 0f) { "speedB must be positive" }
        // The closed range accepts both 0 and 1 and rejects NaN. For example, 1.0001f throws.
        require(opacity in 0f..1f) { "opacity must be in [0,1]" }
        // isFinite rejects NaN and both infinities but allows zero and negatives, so an offset of
        // -2.5 s is accepted.
        require(sourceOffsetS.isFinite()) { "sourceOffsetS must be finite" }
        // From here on the checks only require finiteness. Sign and size are left open, so a
        // negative depth, rate or sensitivity passes unchanged.
        require(shapeDepth.isFinite()) { "shapeDepth must be finite" }
        require(shapeSpatialFreq.isFinite()) { "shapeSpatialFreq must be finite" }
        require(waveSpeed.isFinite()) { "waveSpeed must be finite" }
        require(envFalloff.isFinite()) { "envFalloff must be finite" }
        require(breatheRate.isFinite()) { "breatheRate must be finite" }
        require(motionSmoothing.isFinite()) { "motionSmoothing must be finite" }
        require(jiggleSensitivity.isFinite()) { "jiggleSensitivity must be finite" }
        require(moveSensitivity.isFinite()) { "moveSensitivity must be finite" }
        require(lineLfoDriftRateHz.isFinite()) { "lineLfoDriftRateHz must be finite" }
        require(lineLfoDriftDepth.isFinite()) { "lineLfoDriftDepth must be finite" }
        require(lineLfoRotateRateHz.isFinite()) { "lineLfoRotateRateHz must be finite" }
        require(lineLfoRotateDepth.isFinite()) { "lineLfoRotateDepth must be finite" }
    }
}

/**
 * Equals the schemaVersion assumed for presets that store none.
 */
const val PRESET_SCHEMA_VERSION = 1
