package dev.timefield.app.audio.dsp

import kotlin.math.roundToInt

/**
 * Stereo Freeverb (Schroeder/Moorer): 8 parallel comb filters into 4 series
 * allpass filters per channel, the right channel's delays offset by a 23-sample
 * spread for decorrelation. `roomSize` sets the comb feedback (more = longer
 * tail), `damping` sets the in-comb low-pass, `width` crossfeeds L/R at the
 * output, and `mix` crossfades dry/wet.
 *
 * Every buffer (combs, allpasses) is allocated once at the sample-rate-scaled
 * size via [scaledLen] and never resized. L and R have different lengths, so
 * each channel gets its own filters.
 *
 * Coefficient ranges stay in the standard Freeverb space.
 */
class Freeverb(private val sampleRateHz: Int) : Processor {

    /**
     * Each setter clamps to [0,1], so out-of-range smoothed values cannot push the coefficients
     * below outside their ranges.
     */
    var roomSize = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    var damping = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    var width = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    var mix = 0.3f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    // Classic Freeverb tunings @ 44.1 kHz; right-channel comb/allpass lengths
    // are offset by STEREO_SPREAD for decorrelation.
    private val combTuningL = intArrayOf(1116, 1188, 1277, 1356, 1422, 1496, 1557, 1617)
    private val allpassTuningL = intArrayOf(556, 441, 341, 225)

    /**
     * L and R need separate filter instances because their lengths differ after the spread is
     * added.
     */
    private val combsL = Array(combTuningL.size) { CombFilter(scaledLen(combTuningL[it])) }
    private val combsR = Array(combTuningL.size) {
        // The spread is added before scaling. At 48 kHz, 1116+23 becomes about 1240 samples
        // against 1215 for L.
        CombFilter(scaledLen(combTuningL[it] + STEREO_SPREAD))
    }
    private val allpassL = Array(allpassTuningL.size) { AllpassFilter(scaledLen(allpassTuningL[it])) }
    private val allpassR = Array(allpassTuningL.size) {
        AllpassFilter(scaledLen(allpassTuningL[it] + STEREO_SPREAD))
    }

    /**
     * Example: 1116 at 48000 Hz gives 1116 × 1.0884 ≈ 1214.7, which rounds to 1215. The floor of 1
     * keeps every buffer non-empty so the index wrap works.
     */
    private fun scaledLen(refLen: Int): Int =
        (refLen * (sampleRateHz / 44_100.0)).roundToInt().coerceAtLeast(1)

    override fun process(block: AudioBlock) {
        val n = block.frames
        val l = block.left
        val r = block.right

        // Recompute comb coefficients once per block (params are smoothed upstream).
        val feedback = roomSize * 0.28f + 0.7f
        val damp1 = damping * SCALE_DAMP
        val damp2 = 1f - damp1
        val wet = mix
        val dry = 1f - mix
        // width 1 gives wet1 = 1 and wet2 = 0, so there is no crossfeed. width 0 gives 0.5 for
        // both, so the two wet channels come out identical.
        val wet1 = width * 0.5f + 0.5f
        val wet2 = (1f - width) * 0.5f

        for (c in combsL) c.set(feedback, damp1, damp2)
        for (c in combsR) c.set(feedback, damp1, damp2)

        for (i in 0 until n) {
            val inL = l[i]
            val inR = r[i]
            // Both channels are summed to a mono feed and scaled down before entering eight combs
            // whose outputs are added together.
            val input = (inL + inR) * FIXED_GAIN

            // Parallel combs.
            var outL = 0f
            var outR = 0f
            for (k in combsL.indices) {
                outL += combsL[k].process(input)
                outR += combsR[k].process(input)
            }
            // Series allpasses.
            for (a in allpassL.indices) {
                outL = allpassL[a].process(outL)
                outR = allpassR[a].process(outR)
            }

            // Width crossfeed, then dry/wet blend.
            val wetL = outL * wet1 + outR * wet2
            val wetR = outR * wet1 + outL * wet2
            l[i] = inL * dry + wetL * wet
            r[i] = inR * dry + wetR * wet
        }
    }

    /** Feedback comb with a one-pole low-pass (damping) inside the loop. */
    private class CombFilter(size: Int) {
        private val buffer = FloatArray(size)
        private var index = 0
        private var filterStore = 0f
        private var feedback = 0f
        private var damp1 = 0f
        private var damp2 = 1f

        fun set(feedback: Float, damp1: Float, damp2: Float) {
            this.feedback = feedback
            this.damp1 = damp1
            this.damp2 = damp2
        }

        fun process(input: Float): Float {
            // The sample is read before it is overwritten, so each comb delays by exactly
            // buffer.size samples.
            val output = buffer[index]
            // One-pole low-pass in the feedback path.
            filterStore = output * damp2 + filterStore * damp1
            buffer[index] = input + filterStore * feedback
            index++
            if (index >= buffer.size) index = 0
            return output
        }
    }

    /** Schroeder allpass (flat magnitude, phase diffusion). */
    private class AllpassFilter(size: Int) {
        private val buffer = FloatArray(size)
        private var index = 0

        fun process(input: Float): Float {
            val bufOut = buffer[index]
            val output = -input + bufOut
            buffer[index] = input + bufOut * ALLPASS_FEEDBACK
            index++
            if (index >= buffer.size) index = 0
            return output
        }
    }

    private companion object {
        const val STEREO_SPREAD = 23
        const val FIXED_GAIN = 0.015f
        const val ALLPASS_FEEDBACK = 0.5f
        // Freeverb damping scale: damp ∈ [0,1] maps to comb damp1 ∈ [0, SCALE_DAMP].
        const val SCALE_DAMP = 0.4f
    }
}
