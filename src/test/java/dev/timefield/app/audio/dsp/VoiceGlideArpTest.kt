/*
 * Checks audio DSP pieces by their outputs: the sine table's wrap of a negative phase, per-column
 * voice selection, glide timing, and the arpeggiator's step order and gate. The selector calls
 * share one previous-choice array, so each reduce sees the choice of the call before it and the
 * calls must stay in this order. Glide voices are driven in 480-sample blocks, which are 10 ms
 * each at 48 kHz.
 */
package dev.timefield.app.audio.dsp

import dev.timefield.app.ui.ArpMode
import kotlin.math.ln
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceGlideArpTest {
    @Test
    fun sineTableReadsAPhaseJustBelowZeroAsTheCycleStart() {
        // -1e-9 wraps to 1 - 1e-9, which is exactly 1 in float precision.
        assertEquals(0f, SineLut.lookup(-1e-9f), 1e-6f)
    }

    @Test
    fun voiceSelectionKeepsTheLoudestRowsAndFavoursTheLastChoice() {
        val out = FloatArray(4)
        // Carries the selection from one reduce to the next; it starts all false, so the first
        // call is decided by loudness alone.
        val prev = BooleanArray(4)
        VoiceSelector.reduce(floatArrayOf(0.2f, 0.9f, 0.5f, 0.55f), out, 2, prev, 0.15f)
        // Limit 2 keeps the two loudest rows, 0.9 and 0.55, at their own levels and writes 0 to
        // the rest.
        assertArrayEquals(floatArrayOf(0f, 0.9f, 0f, 0.55f), out, 0f)
        // Row 3 (0.5 now) was chosen before, so it still beats row 2 at 0.55.
        VoiceSelector.reduce(floatArrayOf(0.2f, 0.9f, 0.55f, 0.5f), out, 2, prev, 0.15f)
        assertArrayEquals(floatArrayOf(0f, 0.9f, 0f, 0.5f), out, 0f)
        // With a zero margin loudness alone decides: row 2 at 0.55 takes the slot from row 3 at
        // 0.5, which the 0.15 margin had kept.
        VoiceSelector.reduce(floatArrayOf(0.2f, 0.9f, 0.55f, 0.5f), out, 2, prev, 0f)
        assertArrayEquals(floatArrayOf(0f, 0.9f, 0.55f, 0f), out, 0f)
        // No limit passes the column through; silent rows are never picked.
        VoiceSelector.reduce(floatArrayOf(0.2f, 0f, 0f, 0.1f), out, 0, prev, 0f)
        assertArrayEquals(floatArrayOf(0.2f, 0f, 0f, 0.1f), out, 0f)
        VoiceSelector.reduce(floatArrayOf(0f, 0.3f, 0f, 0f), out, 3, prev, 0f)
        assertArrayEquals(floatArrayOf(0f, 0.3f, 0f, 0f), out, 0f)
        // On the tie at 0.7 the lower index wins; an all-zero column gives -1.
        assertEquals(1, VoiceSelector.dominantRow(floatArrayOf(0.1f, 0.7f, 0.7f)))
        assertEquals(-1, VoiceSelector.dominantRow(floatArrayOf(0f, 0f)))
    }

    @Test
    fun glideSnapsTheFirstNoteThenSlidesEvenlyInLogFrequency() {
        val block = AudioBlock.allocate(480)
        fun run(voice: GlideVoice, ms: Int) = repeat(ms / 10) { voice.fill(block) }
        val up = GlideVoice(48_000, glideMs = 100f)
        up.pushTarget(200f, 1f, 0f)
        // One block after the first target the pitch is already 200 Hz, so the first note does not
        // glide.
        run(up, 10)
        assertEquals(200f, up.curFreqHz, 0.01f)
        up.pushTarget(800f, 1f, 0f)
        run(up, 20)
        // Fraction of the two-octave log span covered so far: ln(f/200)/ln 4 is 0 at 200 Hz and 1
        // at 800 Hz.
        val upDone = ln(up.curFreqHz / 200f) / ln(4f)
        run(up, 80)
        assertEquals(800f, up.curFreqHz, 10f)

        val down = GlideVoice(48_000, glideMs = 100f)
        down.pushTarget(800f, 1f, 0f)
        // No block runs between the two pushes, so this glide starts from the snapped 800 Hz.
        down.pushTarget(200f, 1f, 0f)
        run(down, 20)
        assertEquals(upDone, ln(800f / down.curFreqHz) / ln(4f), 1e-3f)
        // After a fifth of glideMs, more than half of the log span is covered, so progress is not
        // linear in time.
        assertTrue(upDone in 0.5f..0.8f)

        // A silent target keeps the pitch target and releases the amplitude.
        down.pushTarget(0f, 0f, 0f)
        run(down, 100)
        assertEquals(200f, down.curFreqHz, 2f)
        assertTrue(down.ampCur < 1e-3f)
    }

    /** Rows sounding at the start of each of [steps] steps. */
    private fun steps(mode: ArpMode, steps: Int, pool: FloatArray = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)): List<List<Int>> {
        // 48000 Hz at 120 bpm, 4 steps a beat: 6000 samples a step, the gate open for 3000.
        val arp = ArpEngine(pool.size, 48_000, 120f, 4, mode, 0.5f)
        arp.setPool(pool, FloatArray(pool.size))
        val amp = FloatArray(pool.size)
        val pan = FloatArray(pool.size)
        // Each step is checked in two 3000-sample halves, advancing exactly to each boundary the
        // engine reports.
        return List(steps) {
            assertEquals(3000, arp.samplesToNextBoundary())
            arp.emit(amp, pan)
            val on = amp.indices.filter { amp[it] > 0f }
            arp.advance(3000)
            // Gate closed for the rest of the step.
            assertEquals(3000, arp.samplesToNextBoundary())
            arp.emit(amp, pan)
            assertTrue(amp.all { it == 0f })
            arp.advance(3000)
            on
        }
    }

    @Test
    fun arpeggiatorWalksThePoolOneRowPerStep() {
        assertEquals(listOf(2, 5, 7, 2).map(::listOf), steps(ArpMode.UP, 4))
        assertEquals(listOf(7, 5, 2, 7).map(::listOf), steps(ArpMode.DOWN, 4))
        // UPDOWN turns at the ends without repeating the end rows; GATE sounds every pool row at
        // once.
        assertEquals(listOf(2, 5, 7, 5, 2, 5).map(::listOf), steps(ArpMode.UPDOWN, 6))
        assertEquals(List(2) { listOf(2, 5, 7) }, steps(ArpMode.GATE, 2))
        // An empty pool sounds nothing, while the gate timing checks inside steps still pass.
        assertEquals(List(2) { emptyList<Int>() }, steps(ArpMode.UP, 2, FloatArray(8)))
    }
}
