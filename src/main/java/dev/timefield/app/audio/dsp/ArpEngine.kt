package dev.timefield.app.audio.dsp

import dev.timefield.app.ui.ArpMode
import kotlin.math.ceil
import kotlin.math.min

/**
 * Step arpeggiator driven by rendered-sample time alone. Each step lasts
 * `sampleRate · 60 / bpm / stepsPerBeat` samples; a gate opens at the start of every step and,
 * when [gateLength] is below 1, closes after that fraction of the step.
 *
 * Modes:
 *  - [ArpMode.GATE]   — ALL sounding pool rows play while the gate is open.
 *  - [ArpMode.UP]/[ArpMode.DOWN]/[ArpMode.UPDOWN] — exactly ONE pool row per step.
 *    [ArpMode.UPDOWN] walks the pool in a bounce without doubling the endpoints.
 *
 * Callers ask for [samplesToNextBoundary], render that many samples with what [emit] returns,
 * then [advance] by the rendered count.
 */
class ArpEngine(
    private val rows: Int,
    sampleRate: Int,
    bpm: Float,
    stepsPerBeat: Int,
    private val mode: ArpMode,
    gateLength: Float,
) {
    init {
        require(rows > 0) { "rows must be positive (got $rows)" }
        require(bpm > 0f) { "bpm must be positive (got $bpm)" }
        require(stepsPerBeat >= 1) { "stepsPerBeat must be >= 1 (got $stepsPerBeat)" }
    }

    /**
     * Example: 48000 Hz at 120 bpm with 4 steps per beat gives 48000·60/120/4 = 6000 samples.
     */
    private val stepSamples: Double = sampleRate.toDouble() * 60.0 / bpm / stepsPerBeat
    /**
     * The lower clamp keeps the gate from being zero-length. With gateLength 0.5, a 6000-sample
     * step stays open for 3000.
     */
    private val onSamples: Double = stepSamples * gateLength.coerceIn(0.001f, 1f)
    /**
     * At gateLength 1 the gate never closes within a step.
     */
    private val hasGateOff: Boolean = onSamples < stepSamples

    private val poolAmp = FloatArray(rows)
    private val poolPan = FloatArray(rows)
    private val poolIdx = IntArray(rows)
    private var poolCount = 0

    private var started = false
    private var pos = 0.0
    private var gateOpen = false
    private var seqCounter = 0
    private var selectedSeqPos = 0

    /**
     * Sets the current pool; rows with amp > 0 are the sounding ones.
     */
    fun setPool(amp: FloatArray, pan: FloatArray) {
        var c = 0
        for (i in 0 until rows) {
            poolAmp[i] = amp[i]
            poolPan[i] = pan[i]
            // Packs the sounding rows in ascending row order. amp and pan need at least rows
            // entries.
            if (amp[i] > 0f) poolIdx[c++] = i
        }
        poolCount = c
    }

    /** Samples until the next step boundary, or gate end — always ≥ 1 so emit→advance always progresses. */
    fun samplesToNextBoundary(): Int {
        ensureStarted()
        val toBoundary = stepSamples - pos
        // ceil lets the rendered count reach the boundary even when stepSamples is fractional.
        val toGateEnd = if (gateOpen && hasGateOff && pos < onSamples) min(onSamples - pos, toBoundary) else toBoundary
        return ceil(toGateEnd).toInt().coerceAtLeast(1)
    }

    /** The current interval's sounding pool (zeroed while the gate is closed). */
    fun emit(outAmp: FloatArray, outPan: FloatArray) {
        ensureStarted()
        for (i in 0 until rows) {
            outAmp[i] = 0f
            outPan[i] = 0f
        }
        if (!gateOpen || poolCount == 0) return
        if (mode == ArpMode.GATE) {
            for (k in 0 until poolCount) {
                val i = poolIdx[k]
                outAmp[i] = poolAmp[i]
                outPan[i] = poolPan[i]
            }
        } else {
            // The selected position may lie past a pool that shrank since the step fired.
            val i = poolIdx[selectedSeqPos % poolCount]
            outAmp[i] = poolAmp[i]
            outPan[i] = poolPan[i]
        }
    }

    /** Advances the clock; fires a step (gate re-open + next selection) when a step boundary is reached. */
    fun advance(n: Int) {
        ensureStarted()
        pos += n
        if (pos >= stepSamples) {
            // Subtracting keeps the fractional remainder, so steps don't drift. Only one step
            // fires per call, so n should not exceed samplesToNextBoundary.
            pos -= stepSamples
            fireStep()
        } else if (gateOpen && hasGateOff && pos >= onSamples) {
            gateOpen = false
        }
    }

    private fun ensureStarted() {
        if (!started) {
            started = true
            fireStep() // the starting step sounds immediately
        }
    }

    private fun fireStep() {
        if (mode != ArpMode.GATE) {
            // The selection uses the pool size at fire time.
            selectedSeqPos = seqPosFor(seqCounter)
            seqCounter++
        }
        gateOpen = true
    }

    /** Pool position (within the pool) chosen by global step index [counter]. */
    private fun seqPosFor(counter: Int): Int {
        // An empty pool counts as size one so the modulo never divides by zero.
        val p = if (poolCount > 0) poolCount else 1
        return when (mode) {
            ArpMode.UP -> counter % p
            ArpMode.DOWN -> p - 1 - (counter % p)
            ArpMode.UPDOWN -> {
                if (p <= 1) 0 else {
                    // Example p=3: period 4, so m = 0,1,2,3 selects positions 0,1,2,1.
                    val period = 2 * p - 2 // bounce without doubling the endpoints
                    val m = counter % period
                    if (m < p) m else period - m
                }
            }
            ArpMode.GATE -> 0
        }
    }
}
