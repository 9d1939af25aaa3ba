package dev.timefield.app.engine

/** Immutable snapshot of the scan state, read by the UI. */
data class UiSnapshot(
    val status: ScanStatus,
    val progress: Float,
    val line: ScanLine,
    val frontS: List<Float>,
    val scanMode: ScanMode,
    val sourceMode: SourceMode,
    val elapsedNanos: Long = 0L,
    val continuous: Boolean = false,
    val shape: SlitShape = SlitShape.None,
    val sourceOffsetS: Float = 0f,
    val slitWidth: Float = 0f,
)
