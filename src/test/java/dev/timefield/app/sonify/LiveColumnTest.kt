/*
 * Tests the live camera column path. LiveColumnSampler reads a YUV frame along a scan line into
 * per-bin amplitude, pan, colour and in-bounds arrays, LiveColumnSource plays the amplitude and
 * pan arrays as audio, and ScoreTapeRing keeps the latest columns as a score grid. The arrays are
 * fields shared by both tests, and fill overwrites them in place.
 */
package dev.timefield.app.sonify

import dev.timefield.app.audio.dsp.AudioBlock
import dev.timefield.app.audio.dsp.LiveColumnSource
import dev.timefield.app.engine.ScanLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveColumnTest {
    /** A 64x48 grey-chroma frame, black except for bright luma in buffer rows 36..47. */
    private val planes = YuvPlanes(
        y = ByteArray(64 * 48) { if (it / 64 >= 36) -1 else 0 },
        u = ByteArray(32 * 24) { -128 },
        v = ByteArray(32 * 24) { -128 },
        yRowStride = 64,
        uvRowStride = 32,
        uvPixelStride = 1,
        width = 64,
        height = 48,
        cropRect = CropRect(0, 0, 64, 48),
    )
    /**
     * Both tests sample 16 bins along the line.
     */
    private val n = 16
    private val sampler = LiveColumnSampler(n = n)
    private val amp = FloatArray(n)
    private val pan = FloatArray(n)
    private val rgb = FloatArray(n * 3)
    private val inBounds = BooleanArray(n)

    @Test
    fun cameraColumnSoundsAtThePitchOfItsBrightBinsAndLandsOnTheTape() {
        sampler.fill(ScanLine.vertical(0.5f), 0f, 0.05f, planes, 0, false, amp, pan, rgb, inBounds)
        // The buffer is upside down to the display, so its bottom rows are the first bins.
        assertTrue((0..3).all { amp[it] > 0.5f && inBounds[it] })
        assertTrue((4 until n).all { amp[it] == 0f && inBounds[it] })
        // Full luma with neutral chroma is white, so the first bin's red channel is 1.
        assertEquals(1f, rgb[0], 1e-3f)

        val freq = PitchTable.buildFreqTable(100f, 1600f, n, Scale.CONTINUOUS)
        // With one voice the output is a single tone, so counting zero crossings gives its
        // frequency.
        val source = LiveColumnSource(freq, 48_000, maxVoices = 1)
        source.publish(amp, pan)
        val block = AudioBlock.allocate(1024)
        var crossings = 0
        var prev = 0f
        // Block 0 is not counted, so 46 blocks are measured: 46 × 1024 / 48000 ≈ 0.98 s. Two
        // crossings make one cycle.
        repeat(47) { b ->
            source.fill(block)
            for (i in 0 until 1024) {
                val s = block.left[i] + block.right[i]
                if (b > 0 && (prev < 0f) != (s < 0f)) crossings++
                prev = s
            }
        }
        // One voice: the loudest bright bin (the tilt favours the highest, bin 3).
        assertEquals(freq[3], crossings / 2f / (46 * 1024 / 48_000f), 2f)

        // Capacity 3 after 5 appends keeps only the last three columns, oldest first: two grey
        // columns, then the sampled one at index 2.
        val tape = ScoreTapeRing(rows = n, capacity = 3)
        repeat(4) { tape.append(FloatArray(n * 3) { 0.25f }, BooleanArray(n)) }
        tape.append(rgb, inBounds)
        val grid = tape.toScoreGrid()
        assertEquals(3, grid.columns)
        assertEquals(Cell(0.25f, 0.25f, 0.25f, false), grid.cells[1][0])
        assertEquals(1f, grid.cells[2][0].r, 1e-3f)
        assertTrue(grid.cells[2][0].inBounds)
        tape.clear()
        assertTrue(tape.isEmpty)
    }

    @Test
    fun binsOffTheFrameAreSilentAndFlagged() {
        // The flags are preset to true, so the check below shows that fill clears them for bins
        // off the frame.
        inBounds.fill(true)
        sampler.fill(ScanLine.vertical(0.5f), 0.6f, 0.05f, planes, 0, false, amp, pan, rgb, inBounds)
        assertTrue(amp.all { it == 0f } && rgb.all { it == 0f } && inBounds.none { it })
        // A quarter turn maps the same display column onto buffer rows instead.
        sampler.fill(ScanLine.vertical(0.1f), 0f, 0.05f, planes, 90, false, amp, pan, rgb, inBounds)
        // Rotated by 90, every bin falls in the bright rows, so every amplitude is positive.
        assertTrue(amp.all { it > 0f })
    }
}
