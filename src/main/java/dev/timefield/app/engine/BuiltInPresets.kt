package dev.timefield.app.engine

/**
 * The presets shipped with the app. They are never stored in the catalog file (only their ids in
 * its order), cannot be renamed or deleted, and show their [Preset.sceneHint] once when applied.
 */
object BuiltInPresets {
    private fun builtIn(
        id: String,
        name: String,
        hint: String,
        scanMode: ScanMode,
        line: ScanLine = ScanLine.vertical(0.5f),
        speed: Float = 0.10f,
        slitWidth: Float = 0.01f,
        continuous: Boolean = false,
        completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
    ) = Preset(
        id = id,
        name = name,
        builtIn = true,
        sceneHint = hint,
        scanMode = scanMode,
        continuous = continuous,
        sourceMode = SourceMode.MIRRORED,
        originLine = line,
        sourceOffsetS = 0f,
        slitWidth = slitWidth,
        speedsLinked = true,
        speedA = speed,
        speedB = speed,
        compositeMode = CompositeMode.REPLACE,
        opacity = 1f,
        completionPolicy = completionPolicy,
        rotationContinuity = RotationContinuity.STRICT,
        smoothing = false,
        canvasResolution = CanvasResolution.NATIVE,
    )

    val all: List<Preset> = listOf(
        builtIn(
            "builtin.classic", "Classic sweep",
            "Hold the phone still and let a subject move through the frame.",
            ScanMode.CLASSIC, line = ScanLine.vertical(0f),
        ),
        builtIn(
            "builtin.outward", "Outward split",
            "Stand in the middle of the frame; the scan opens outwards from you.",
            ScanMode.OUTWARD,
        ),
        builtIn(
            "builtin.inward", "Inward collapse",
            "Both edges close in on the line; movement near the centre is caught last.",
            ScanMode.INWARD,
        ),
        builtIn(
            "builtin.dual", "Dual-sided",
            "The front sweeps one side of the line, then the other.",
            ScanMode.DUAL_SIDED,
        ),
        builtIn(
            "builtin.stream", "Time stream",
            "Scans without end: point at traffic, water or a crowd.",
            ScanMode.CLASSIC, speed = 0.2f, slitWidth = 0.005f, continuous = true,
        ),
    )
}
