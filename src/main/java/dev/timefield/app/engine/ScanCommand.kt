package dev.timefield.app.engine

/** User intent, sent UI → engine. */
sealed interface ScanCommand {
    /**
     * Payload-free commands are singletons, so matching them needs no fields. Because the
     * interface is sealed, a new command breaks every exhaustive `when` over ScanCommand until
     * that branch handles it.
     */
    data object Start : ScanCommand
    data object Stop : ScanCommand
    data object TogglePause : ScanCommand
    data object Reset : ScanCommand
    /**
     * Setting commands are data classes and compare by value, so resending the same setting
     * produces a command equal to the previous one.
     */
    data class SetScanMode(val mode: ScanMode) : ScanCommand
    data class SetOriginLine(val line: ScanLine) : ScanCommand
    data class SetContinuous(val continuous: Boolean) : ScanCommand
    data class SetMirrored(val mirrored: Boolean) : ScanCommand
    data class SetSmoothing(val enabled: Boolean) : ScanCommand
    data class SetSourceMode(val mode: SourceMode) : ScanCommand

    /** Width of the slit aperture. */
    data class SetSlitWidth(val width: Float) : ScanCommand

    /** How an exposure is considered complete. */
    data class SetCompletionPolicy(val policy: CompletionPolicy) : ScanCommand

    /** How the camera layers are composited. */
    data class SetCompositeMode(val mode: CompositeMode) : ScanCommand

    /** How the scene continues across turns. */
    data class SetRotationContinuity(val mode: RotationContinuity) : ScanCommand

    /** The slit's aperture shape. `null` = the classic hard aperture; otherwise a [Waveform]. */
    data class SetSlitShapeKind(val waveform: Waveform?) : ScanCommand

    /** Contrast of the slit's internal bands. */
    data class SetShapeDepth(val depth: Float) : ScanCommand

    /** The slit's alpha falloff across the aperture width. */
    data class SetSlitSoftness(val value: Float) : ScanCommand
    /** Spatial frequency of the slit shape across the aperture. */
    data class SetShapeSpatialFreq(val spatialFreq: Float) : ScanCommand
    /** Shape envelope falloff across the aperture. */
    data class SetShapeEnvFalloff(val envFalloff: Float) : ScanCommand

    data class SetWaveSpeed(val cyclesPerSec: Float) : ScanCommand
    data class SetBreatheRate(val cyclesPerSec: Float) : ScanCommand
    /** One scroll speed per front slot. */
    data class SetFrontSpeeds(val speedsNormPerSec: List<Float>) : ScanCommand
    /** Input motion smoothing amount. */
    data class SetMotionSmoothing(val amount: Float) : ScanCommand
    data class SetOpacity(val opacity: Float) : ScanCommand
}
