package dev.timefield.app.ui

import dev.timefield.app.engine.CanvasResolution
import dev.timefield.app.engine.CompletionPolicy
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.engine.RotationContinuity
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.Waveform

/** State of the UI controls. */
data class ControlsState(
    // Slit & scan
    val lineLocked: Boolean = false,
    val scanMode: ScanMode = ScanMode.OUTWARD,
    val continuous: Boolean = false,
    val sourceMode: SourceMode = SourceMode.MIRRORED,
    val speedsLinked: Boolean = true,
    val speedA: Float = 0.1f,
    val speedB: Float = 0.1f,
    // Camera & tuning
    val frontCamera: Boolean = false,
    val evIndex: Int = 0,
    val evInfo: EvInfo? = null,
    val slitWidth: Float = 0.01f,
    val slitSoftness: Float = 0.0f,
    // Composite & completion
    val compositeMode: CompositeMode = CompositeMode.REPLACE,
    val opacity: Float = 1.0f,
    val completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
    val rotationContinuity: RotationContinuity = RotationContinuity.REWRITE,
    val smoothChanges: Boolean = false,
    val canvasResolution: CanvasResolution = CanvasResolution.NATIVE,
    // Slit-surface shading
    val slitShape: Waveform? = null,
    val shapeDepth: Float = 0.05f,
    val shapeSpatialFreq: Float = 2.0f,
    val waveSpeed: Float = 0.0f,
    val envFalloff: Float = 0.0f,
    val mirrored: Boolean = false,
    // Motion stabilization + breathing
    val breatheRate: Float = 0.0f,
    val motionSmoothing: Float = 0.0f,
    // Sensor intents
    val deviceMotionEnabled: Boolean = false,
    val jiggleEnabled: Boolean = false,
    val jiggleSensitivity: Float = 0.5f,
    val tiltMoveEnabled: Boolean = false,
    val moveSensitivity: Float = 0.5f,
    // Slit-line motion modulators (waveform/rate/depth)
    val lineLfoDriftEnabled: Boolean = false,
    val lineLfoDriftWaveform: Waveform = Waveform.SINE,
    val lineLfoDriftRateHz: Float = 0.0f,
    val lineLfoDriftDepth: Float = 0.0f,
    val lineLfoRotateEnabled: Boolean = false,
    val lineLfoRotateWaveform: Waveform = Waveform.SINE,
    val lineLfoRotateRateHz: Float = 0.0f,
    val lineLfoRotateDepth: Float = 0.0f,
)
