package dev.timefield.app.engine.slits

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SlitscannerTest {
    /** Frame f's pixel (x, y) holds f·10000 + y·100 + x, so every value names its source. */
    private class Frames(override val width: Int, override val height: Int, override val frameCount: Int) : FrameProvider {
        override fun seek(index: Int) {}
        override fun frameAt(index: Int) = IntArray(width * height) { index * 10000 + (it / width) * 100 + it % width }
    }

    private fun px(f: Int, x: Int, y: Int) = f * 10000 + y * 100 + x

    /** Runs [scanner] and returns its output frames in order, copied out of the reused buffers. */
    private fun run(scanner: Slitscanner): List<IntArray> {
        val out = ArrayList<IntArray>()
        scanner.run { index, pixels -> assertEquals(out.size, index); out += pixels.copyOf() }
        return out
    }

    // A probe with no headroom forces one-frame batches; a generous one fits the run in one batch.
    private val probes = listOf(MemoryProbe { 0L }, MemoryProbe { Long.MAX_VALUE / 2 })

    @Test fun dimensionalSwapTurnsEachColumnOrRowIntoAFrame() {
        val src = Frames(4, 3, 5)
        for (probe in probes) for (reverse in listOf(false, true)) {
            fun f(i: Int) = if (reverse) 4 - i else i
            val x = run(DimensionalSwap(src, SlitControls(SlitAxis.X, reverseOrder = reverse), probe, 0L))
            // One output per input column: frames across, rows down.
            assertEquals(4, x.size)
            for (c in 0 until 4) assertArrayEquals(IntArray(5 * 3) { px(f(it % 5), c, it / 5) }, x[c])

            val y = run(DimensionalSwap(src, SlitControls(SlitAxis.Y, reverseOrder = reverse), probe, 0L))
            // One output per input row: columns across, frames down.
            assertEquals(3, y.size)
            for (r in 0 until 3) assertArrayEquals(IntArray(4 * 5) { px(f(it / 4), it % 4, r) }, y[r])
        }
    }

    @Test fun timeOffsetDelaysEachSlitByItsDistanceAlongTheDirection() {
        val (w, h, n) = Triple(5, 2, 7)
        val src = Frames(w, h, n)
        for (probe in probes) for (dir in SlitDirection.entries) for (first in listOf(false, true)) {
            val out = run(TimeOffset(src, SlitControls.forTimeOffset(dir, firstImage = first), probe, 0L))
            assertEquals(n, out.size)
            for (f in 0 until n) for (y in 0 until h) for (x in 0 until w) {
                // Distance of the pixel's slit from the leading edge: columns for RIGHT/LEFT, rows for
                // UP/DOWN, counted from the far side when the effect is inverted.
                val d = when (dir) {
                    SlitDirection.RIGHT -> x; SlitDirection.LEFT -> w - 1 - x
                    SlitDirection.DOWN -> y; SlitDirection.UP -> h - 1 - y
                }
                val want = if (f >= d) px(f - d, x, y) else if (first) px(0, x, y) else 0
                assertEquals("$dir first=$first frame $f ($x,$y)", want, out[f][y * w + x])
            }
        }
    }
}
