package dev.timefield.app.camera.offline

import dev.timefield.app.engine.slits.BatchPlan
import dev.timefield.app.engine.slits.DimensionalSwap
import dev.timefield.app.engine.slits.FrameProvider
import dev.timefield.app.engine.slits.MemoryProbe
import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitControls
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.engine.slits.TimeOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SlitsExportPlanTest {
    private class Frames(override val width: Int, override val height: Int, override val frameCount: Int) : FrameProvider {
        var reads = 0
        override fun seek(index: Int) {}
        override fun frameAt(index: Int): IntArray {
            reads++
            return IntArray(width * height) { index }
        }
    }

    @Test fun eachModeGetsItsScannerWithTheCallersControls() {
        val src = Frames(8, 4, 5)
        val controls = SlitControls.forTimeOffset(SlitDirection.LEFT, reverseOrder = true)
        for (mode in SlitsExportMode.entries) assertSame(controls, SlitsExportPlan.controlsFor(mode, controls))
        assertTrue(SlitsExportPlan.scannerFor(SlitsExportMode.DIMENSIONAL_SWAP, src, controls) is DimensionalSwap)
        assertTrue(SlitsExportPlan.scannerFor(SlitsExportMode.TIME_OFFSET, src, controls) is TimeOffset)
    }

    @Test fun theBatchHoldsWhatFitsAboveTheReserveAndTheRunRereadsTheClipPerBatch() {
        val reserve = 1_000L
        // Dimensional swap on X: 8 output frames of 5 x 4 pixels, 80 bytes each.
        val frameBytes = 5 * 4 * 4L
        fun planned(available: Long): Pair<Int, Int> {
            val src = Frames(8, 4, 5)
            val scanner = SlitsExportPlan.scannerFor(
                SlitsExportMode.DIMENSIONAL_SWAP, src, SlitControls(SlitAxis.X), MemoryProbe { available }, reserve,
            )
            var saved = 0
            scanner.run { _, _ -> saved++ }
            assertEquals(8, saved)
            return scanner.batchSize to src.reads
        }
        // Room for 3 frames: ceil(8 / 3) = 3 passes over the 5 source frames.
        assertEquals(3 to 15, planned(reserve + 3 * frameBytes + 10))
        // Below the reserve a batch still holds one frame.
        assertEquals(1 to 40, planned(reserve / 2))
        // Plenty of room: one buffer per output frame, one pass.
        assertEquals(8 to 5, planned(Long.MAX_VALUE / 2))
        // The exporter's reserve is a quarter of a small heap, and capped on a large one.
        assertEquals(64_000_000L, BatchPlan.scaledReservedBytes(256_000_000L))
        assertEquals(BatchPlan.DEFAULT_MEM_RESERVED_BYTES, BatchPlan.scaledReservedBytes(Long.MAX_VALUE))
    }

    @Test fun progressIsTheSavedFractionClampedAndFullWithoutOutput() {
        assertEquals(0.25f, SlitsExportPlan.progress(2, 8))
        assertEquals(1f, SlitsExportPlan.progress(9, 8))
        assertEquals(1f, SlitsExportPlan.progress(0, 0))
    }
}
