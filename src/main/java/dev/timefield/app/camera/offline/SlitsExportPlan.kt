package dev.timefield.app.camera.offline

import dev.timefield.app.engine.slits.DimensionalSwap
import dev.timefield.app.engine.slits.FrameProvider
import dev.timefield.app.engine.slits.MemoryProbe
import dev.timefield.app.engine.slits.RuntimeMemoryProbe
import dev.timefield.app.engine.slits.SlitControls
import dev.timefield.app.engine.slits.Slitscanner
import dev.timefield.app.engine.slits.TimeOffset

/**
 * Planning for the Slits offline render: control resolution, scanner selection and progress.
 */
object SlitsExportPlan {

    /**
     * The controls a scanner for [mode] runs with; both modes take the caller's controls as they are.
     */
    fun controlsFor(mode: SlitsExportMode, controls: SlitControls): SlitControls = when (mode) {
        SlitsExportMode.DIMENSIONAL_SWAP -> controls
        SlitsExportMode.TIME_OFFSET -> controls
    }

    /**
     * Build the matching [Slitscanner] for [mode] over [provider].
     *
     * @param memReservedBytes RAM headroom passed to the scanner.
     */
    fun scannerFor(
        mode: SlitsExportMode,
        provider: FrameProvider,
        controls: SlitControls,
        memoryProbe: MemoryProbe = RuntimeMemoryProbe,
        memReservedBytes: Long = 100_000_000L,
    ): Slitscanner {
        // Scanners always get resolved controls, even when callers skip controlsFor.
        val resolved = controlsFor(mode, controls)
        return when (mode) {
            SlitsExportMode.DIMENSIONAL_SWAP -> DimensionalSwap(
                provider = provider,
                controls = resolved,
                memoryProbe = memoryProbe,
                memReservedBytes = memReservedBytes,
            )
            // Arguments are positional here, so their order must match the TimeOffset constructor.
            SlitsExportMode.TIME_OFFSET -> TimeOffset(provider, resolved, memoryProbe, memReservedBytes)
        }
    }

    /** Fraction of output frames saved, clamped to 0..1; 1 when there are no output frames. */
    fun progress(saved: Int, outputFrames: Int): Float =
        if (outputFrames > 0) (saved.toFloat() / outputFrames).coerceIn(0f, 1f) else 1f
}
