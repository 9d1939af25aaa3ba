/*
 * Describes one scan: a scan line, one or more moving fronts, a source offset, a slit width and
 * mode settings, checked when constructed. The companion builds three preset layouts, all on a
 * vertical line. The classic and outward presets get their fronts from FrontSpec.fromTravel,
 * passing a direction, a travel distance and a duration. The inward preset builds each front
 * directly, from a speed plus an origin target and a far-boundary anchor.
 */
package dev.timefield.app.engine

/** One scan's full description. */
data class ScanConfig(
    val line: ScanLine,
    val fronts: List<FrontSpec>,
    val sourceOffsetS: Float,
    /** Slit width in scan-line units; must be positive. */
    val slitWidth: Float,
    val slitSoftness: Float = 0f,
    val sourceMode: SourceMode = SourceMode.MIRRORED,
    val completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
    val rotationContinuity: RotationContinuity = RotationContinuity.REWRITE,
    val continuous: Boolean = false,
    val shape: SlitShape = SlitShape.None,
) {
    /**
     * The init block runs for every construction, copy() included, so an empty front list or a
     * non-positive slit width throws IllegalArgumentException before any config exists.
     */
    init {
        require(fronts.isNotEmpty()) { "at least one front" }
        require(slitWidth > 0f) { "slitWidth must be positive" }
    }

    /**
     * The presets share a slit width of 0.01 and the MIRRORED and STOP defaults. They differ in
     * source offset: 0.5 for the classic sweep and 0 for the other two.
     */
    companion object {
        /** CLASSIC: one left-to-right sweep across the field in [durationNanos]. */
        fun classicSweepLtr(
            durationNanos: Long,
            sourceOffsetS: Float = 0.5f,
            slitWidth: Float = 0.01f,
            sourceMode: SourceMode = SourceMode.MIRRORED,
            completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
        ) = ScanConfig(
            line = ScanLine.vertical(0f), // s = x for a vertical line
            fronts = listOf(FrontSpec.fromTravel(1f, 1f, durationNanos)),
            sourceOffsetS = sourceOffsetS,
            slitWidth = slitWidth,
            sourceMode = sourceMode,
            completionPolicy = completionPolicy,
        )

        /** Two fronts leaving the vertical line x = [lineX] in opposite directions, each
         *  reaching its own edge in [durationNanos]. */
        fun outwardFromVertical(
            lineX: Float,
            durationNanos: Long,
            sourceOffsetS: Float = 0f,
            slitWidth: Float = 0.01f,
            sourceMode: SourceMode = SourceMode.MIRRORED,
            completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
        ) = ScanConfig(
            line = ScanLine.vertical(lineX),
            fronts = listOf(
                FrontSpec.fromTravel(-1f, lineX, durationNanos),
                FrontSpec.fromTravel(1f, 1f - lineX, durationNanos),
            ),
            sourceOffsetS = sourceOffsetS,
            slitWidth = slitWidth,
            sourceMode = sourceMode,
            completionPolicy = completionPolicy,
        )

        /** Two fronts anchored at the far boundaries that travel toward the vertical line
         *  x = [lineX], each covering its travel in [durationNanos]. */
        fun inwardCollapse(
            lineX: Float,
            durationNanos: Long,
            sourceOffsetS: Float = 0f,
            slitWidth: Float = 0.01f,
            sourceMode: SourceMode = SourceMode.MIRRORED,
            completionPolicy: CompletionPolicy = CompletionPolicy.STOP,
        ): ScanConfig {
            // Together the two checks mean 0 < lineX < 1. At 0 or 1, one front would have zero
            // travel.
            require(lineX in 0f.rangeUntil(1f) && lineX > 0f) {
                "inward line must be strictly interior"
            }
            // The +1 front covers lineX and the −1 front covers 1 − lineX. For example, lineX =
            // 0.25 gives travels of 0.25 and 0.75 over the same duration.
            return ScanConfig(
                line = ScanLine.vertical(lineX),
                fronts = listOf(
                    inwardFront(durationNanos, 1f, lineX),
                    inwardFront(durationNanos, -1f, 1f - lineX),
                ),
                sourceOffsetS = sourceOffsetS,
                slitWidth = slitWidth,
                sourceMode = sourceMode,
                completionPolicy = completionPolicy,
            )
        }

        private fun inwardFront(
            durationNanos: Long,
            direction: Float,
            travel: Float,
        ): FrontSpec {
            // Converts to seconds as a Double, so 2_000_000_000 ns becomes 2.0.
            val durationS = durationNanos / 1_000_000_000.0
            // Speed is travel divided by seconds, so 0.75 over 2.0 s gives 0.375 per second. A
            // zero duration gives an infinite speed.
            return FrontSpec(
                direction = direction,
                speedNormPerSec = (travel / durationS).toFloat(),
                travelTarget = TravelTarget.ORIGIN,
                startAnchor = StartAnchor.FAR_BOUNDARY,
            )
        }
    }
}
