package dev.timefield.app.engine

/** Resolved render snapshot (controller -> view handoff). */
data class RenderSnapshot(
    /** The anchor front's scan line. */
    val line: ScanLine,
    /** Per-concurrent-event scan front sweeps. [sweep] = [fronts][0]. */
    val fronts: List<FrontSweep>,
    val scanMode: ScanMode,
    val sourceMode: SourceMode,
    val sourceOffsetS: Float,
    val slitWidth: Float,
    val slitSoftness: Float = 0f,
    val clearCanvas: Boolean,
    val status: ScanStatus,
    val done: Boolean,
    /** Optional wedge descriptor; null when absent. */
    val wedge: WedgeDescriptor? = null,
    /** Composite mode the view applies to this redraw region. Defaults to REPLACE. */
    val compositeMode: CompositeMode = CompositeMode.REPLACE,
    /** Incremental opacity consumed by the composite mode. */
    val opacity: Float = 1f,
    /** True only for the continuous rotary profile. */
    val continuous: Boolean = false,
    /** Previous-frame slit shape. */
    val prevShape: SlitShape = SlitShape.None,
    /** Current-frame slit shape. */
    val currShape: SlitShape = SlitShape.None,
) {
    /** The anchor sweep (first front). */
    val sweep: FrontSweep get() = fronts[0]
}
