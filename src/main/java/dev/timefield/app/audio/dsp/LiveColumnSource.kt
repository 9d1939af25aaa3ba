package dev.timefield.app.audio.dsp

import dev.timefield.app.ui.ArpMode

/**
 * The polyphonic matrix sonifier composed as an [AudioSource]: it wraps a
 * [Sonifier] and injects a per-hue column into it, either through voice-limiting /
 * arpeggiation or in single-voice glide mode (when limited to one voice, no arp
 * and `glideMs > 0`).
 *
 * The UI thread publishes the current per-hue column via [publish]; the audio
 * callback picks it up at the next block boundary via a three-slot lock-free
 * ring buffer:
 *  1. [publish] copies the amp/pan into a per-slot preallocated buffer
 *     (no heap allocation per publish) and bumps a generation stamp as a
 *     [Volatile] Long.
 *  2. At the top of [fill], if the stamp changed, the latest column is read:
 *     - Glide mode: dominant row extracted, pushed to GlideVoice.
 *     - Otherwise: reduced via VoiceSelector's no-alloc [VoiceSelector.reduce],
 *       then set on the ArpEngine (arp on) or pushed directly to the Sonifier
 *       (arp off, polyphonic).
 *  3. [fill] either delegates one block to the Sonifier / GlideVoice (no arp) or
 *     segments the block at step boundaries: emit → sonifier.pushColumn → render →
 *     advance, so the next column is snapshotted before any later frame. The
 *     segmentation's scratch block is preallocated at construction (no
 *     per-block allocation in fill).
 *
 * One-block latency is the accepted polyphonic trade. The hue→frequency table
 * and all limiter/arp settings are configuration fixed for the source's lifetime.
 */
class LiveColumnSource(
    private val freqHz: FloatArray,
    sampleRate: Int,
    tauSeconds: Float = 0.01f,
    masterGain: Float = 1f,
    attackSeconds: Float = tauSeconds,
    releaseSeconds: Float = tauSeconds,
    /** Per-channel lowpass cutoff (Hz); `>= 0.49*sampleRate` bypasses. */
    toneCutoffHz: Float = Float.MAX_VALUE,
    private val maxVoices: Int = 0,
    private val voiceStickiness: Float = 0.15f,
    /** Column-to-column portamento (ms). `> 0` activates single-voice glide mode
     *  ([maxVoices] == 1 && no arp) — the oscillator exponentially slides to the
     *  column's dominant row's frequency. The arpeggiator path is unaffected. */
    glideMs: Float = 0f,
    arpEnabled: Boolean = false,
    arpBpm: Float = 100f,
    arpStepsPerBeat: Int = 2,
    arpMode: ArpMode = ArpMode.UP,
    arpGateLength: Float = 0.6f,
    /** Callback block size, for the arp's segmentation scratch block. */
    maxBlockFrames: Int = 1024,
) : AudioSource {

    private val rows = freqHz.size
    internal val sonifier = Sonifier(
        freqHz,
        sampleRate,
        tauSeconds,
        masterGain,
        attackSeconds,
        releaseSeconds,
        toneCutoffHz,
    )
    private val arp: ArpEngine? =
        if (arpEnabled) ArpEngine(rows, sampleRate, arpBpm, arpStepsPerBeat, arpMode, arpGateLength) else null

    // Mono-glide mode: only when voice-limited to one voice AND the arp is
    // off AND glide is requested. Leaves the arp path entirely untouched.
    private val glideMode = maxVoices == 1 && glideMs > 0f && arp == null
    private val glideVoice: GlideVoice? = if (glideMode) {
        GlideVoice(
            sampleRate,
            glideMs,
            tauSeconds,
            masterGain,
            attackSeconds,
            releaseSeconds,
            toneCutoffHz,
        )
    } else {
        null
    }

    // Arp-segmentation scratch, preallocated so fill() never allocates per block.
    private val arpAmp = FloatArray(rows)
    private val arpPan = FloatArray(rows)
    /**
     * Segments are rendered here, so a single segment must not exceed maxBlockFrames.
     */
    private val arpScratch = AudioBlock.allocate(maxBlockFrames)

    // Render-thread-owned reduce output — makes the limiter path allocation-free.
    private val voiceOut = FloatArray(freqHz.size)
    /**
     * Persists across blocks so VoiceSelector can favour the voices it chose last time, weighted
     * by voiceStickiness.
     */
    private val prevSelected = BooleanArray(freqHz.size)

    // Fixed writer-owned columns: COLUMN_POOL slots, with no per-publish
    // allocation - [publish] only copies into the write slot.
    private val pool = Array(COLUMN_POOL) { ColumnVector(FloatArray(rows), FloatArray(rows)) }

    // Writer-owned publication state.
    private var writeIndex = 0

    /**
     * Publish a new per-hue column for the next render block. Called on the UI
     * thread; copies the columns into a preallocated pool slot and advances the
     * generation stamp so [fill] re-reads it. Allocation-free.
     *
     * The pool is reused round-robin, so a slot is overwritten [COLUMN_POOL]
     * publications later; a producer that publishes faster than the callback
     * reads can overwrite a slot the callback is still rendering.
     */
    fun publish(amp: FloatArray, pan: FloatArray) {
        val slot = pool[writeIndex]
        // Exactly rows entries are copied. Input arrays shorter than freqHz throw, and extra
        // entries are ignored.
        System.arraycopy(amp, 0, slot.amp, 0, rows)
        System.arraycopy(pan, 0, slot.pan, 0, rows)
        // The slot reference is written before the volatile generation bump. A reader that sees
        // the new generation therefore also sees this reference and the copied data.
        publishedColumn = slot
        publishedGeneration += 1
        // Round-robin: with 3 slots, a slot is overwritten on the third publish after it.
        writeIndex = (writeIndex + 1) % COLUMN_POOL
    }

    /** Latest column, UI writer → audio reader. Reference + generation stamp. */
    private var publishedColumn: ColumnVector? = null

    @Volatile
    private var publishedGeneration = 0L
    /**
     * Both counters start at 0, so nothing is picked up until the first publish.
     */
    private var readGeneration = 0L

    override fun fill(block: AudioBlock) {
        // At the top, pick up a newly published column (no allocation).
        val gen = publishedGeneration
        if (gen != readGeneration) {
            readGeneration = gen
            val col = publishedColumn
            if (col != null) {
                if (glideMode) {
                    // Mono-glide: glide to the column's dominant row only.
                    val idx = VoiceSelector.dominantRow(col.amp)
                    if (idx >= 0) {
                        // When glideMode is true, glideVoice was constructed, so the !! cannot hit
                        // null here.
                        glideVoice!!.pushTarget(freqHz[idx], col.amp[idx], col.pan[idx])
                    } else {
                        // With no dominant row, only the amp target goes to 0, so the voice
                        // releases at its last pitch.
                        glideVoice!!.pushTarget(0f, 0f, 0f)
                    }
                } else {
                    // Allocation-free voice reduce.
                    VoiceSelector.reduce(col.amp, voiceOut, maxVoices, prevSelected, voiceStickiness)
                    // With the arp on, the reduced set only becomes its pool. Sonifier targets are
                    // then set per step in fillArp.
                    if (arp != null) arp.setPool(voiceOut, col.pan) else sonifier.pushColumn(voiceOut, col.pan)
                }
            }
        }

        if (arp != null) {
            fillArp(arp, block)
        } else if (glideMode) {
            glideVoice!!.fill(block)
        } else {
            sonifier.fill(block)
        }
    }

    /** Segment the block at step boundaries so the arp's emitted column can be
     *  injected into the Sonifier targets at each step. */
    private fun fillArp(engine: ArpEngine, block: AudioBlock) {
        val n = block.frames
        var done = 0
        while (done < n) {
            // 1. emit() snapshots the current step's column.
            engine.emit(arpAmp, arpPan)
            sonifier.pushColumn(arpAmp, arpPan)
            // 2. render up to the next step boundary.
            val seg = minOf(n - done, engine.samplesToNextBoundary())
            arpScratch.frames = seg
            sonifier.fill(arpScratch)
            System.arraycopy(arpScratch.left, 0, block.left, done, seg)
            System.arraycopy(arpScratch.right, 0, block.right, done, seg)
            done += seg
            // 3. advance the step AFTER the segment.
            engine.advance(seg)
        }
    }

    private companion object {
        // Number of preallocated column slots in the publish ring.
        const val COLUMN_POOL = 3
    }
}
