package dev.timefield.app.audio.dsp

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln

/**
 * A single sine voice whose pitch (and amplitude) glides exponentially between
 * block targets, so a short melodic run "glides" frequency to frequency — a
 * monophonic slide-up/down. It is the monophonic counterpart of [Sonifier]: same
 * [SineLut] carrier, equal-power pan law and one-pole-style click-free params,
 * but one voice and a log-domain frequency slew for perceptually even glides.
 *
 * Frequency is smoothed in the **log domain** (`ln f`), so a 50→800 Hz move takes
 * the same wall time as 800→50 Hz. Phase stays continuous because frequency only
 * ever changes per-sample by that exponential step (no block-boundary jump).
 *
 * The amplitude the voice actually plays ([ampCur]) chases its target through an
 * exponential leaky integrator, with separate attack and release coefficients.
 * There is no silence gate. GlideVoice does not clamp the frequency.
 */
class GlideVoice(
    private val sampleRate: Int,
    glideMs: Float,
    /** Single time constant (seconds) for click-free param slews, and the
     *  attack/release default. */
    tauSeconds: Float = 0.01f,
    /** Flat gain applied to both channels after pan, before the tone filter. */
    private val masterGain: Float = 1f,
    /** Amplitude attack time constant (s). Defaults to [tauSeconds]. */
    attackSeconds: Float = tauSeconds,
    /** Amplitude release time constant (s). Defaults to [tauSeconds]. */
    releaseSeconds: Float = tauSeconds,
    /** Per-channel lowpass cutoff (Hz); `>= 0.49*sampleRate` bypasses. */
    toneCutoffHz: Float = Float.MAX_VALUE,
) {

    internal var curLnFreq = ln(DEFAULT_FREQ_HZ)
    private var targetLnFreq = ln(DEFAULT_FREQ_HZ)
    private var initialized = false
    internal var phase = 0f

    /**
     * Starts at 0, so even the first note rises in over the attack time rather than starting at
     * full level.
     */
    internal var ampCur = 0f
    private var ampTgt = 0f
    internal var panCur = 0f
    private var panTgt = 0f

    // Exponential-smoothing coefficient per sample (single slew, seconds).
    private val k: Float =
        1f - exp(-1f / (sampleRate * tauSeconds))
    // Separate attack (rise) / release (fall) coefficients for the amplitude.
    private val kAttack: Float =
        1f - exp(-1f / (sampleRate * attackSeconds))
    private val kRelease: Float =
        1f - exp(-1f / (sampleRate * releaseSeconds))
    // Exponential log-frequency glide coefficient per sample. Mapping glideMs as
    // `5 * tau` makes the log-frequency converge by ~99% over `glideMs`.
    // glideMs <= 0 snaps.
    private val glideK: Float =
        (glideMs / 1000f / GLIDE_TAUS).let { tauGlide ->
            if (tauGlide <= 0f) 1f
            else 1f - exp(-1f / (sampleRate * tauGlide))
        }
    // Per-channel one-pole lowpass (tone control). Bypassed when the cutoff is
    // effectively at/above Nyquist.
    private val toneEnabled: Boolean = toneCutoffHz > 0f && toneCutoffHz < sampleRate * 0.49f
    private val toneCoeff: Float =
        if (toneEnabled) (1.0 - exp(-2.0 * PI * toneCutoffHz / sampleRate)).toFloat() else 1f
    private var toneL = 0f
    private var toneR = 0f

    /**
     * Current sounding frequency (Hz), derived from the internal log-domain
     * frequency (`ln f`). It is the smoothed frequency the oscillator is actually
     * running at — i.e. the value that glides toward the pushed [pushTarget]
     * target — not the raw target itself.
     *
     * Inspection seam for glide assertions, since [AudioBlock] exposes only the
     * audible output samples, not internal state.
     */
    internal val curFreqHz: Float get() = exp(curLnFreq)

    /** Set the destination frequency/amp/pan glided+smoothed across the next
     *  block. An active first note ([amp] > 0 with a positive [targetFreqHz])
     *  snapshots the current frequency so it sounds on the first sample rather
     *  than gliding in from the default frequency; later notes glide from the
     *  previous one instead of snapping. Frequency and pan only change for an
     *  active note with a positive [targetFreqHz]; the amp target is always
     *  updated, so a zero amp fades the voice out via its release. */
    fun pushTarget(targetFreqHz: Float, amp: Float, pan: Float) {
        // A call with amp > 0 but frequency ≤ 0 only changes the amp target. The pitch and pan
        // keep their previous targets.
        if (amp > 0f && targetFreqHz > 0f) {
            targetLnFreq = ln(targetFreqHz)
            // Only the first active note snaps. From then on initialized stays true, and every
            // later note glides from the current pitch.
            if (!initialized) {
                curLnFreq = targetLnFreq
                initialized = true
            }
            panTgt = pan
        }
        // On a zero amp the frequency and pan targets are kept, so the release fades out at the
        // last pitch and position.
        ampTgt = amp
    }

    /** Fill both channels of [block] (overwrite). */
    fun fill(block: AudioBlock) {
        val n = block.frames
        val outL = block.left
        val outR = block.right
        val sr = sampleRate
        val gk = glideK
        val amk = kAttack
        val arel = kRelease
        val pk = k
        val mg = masterGain

        for (s in 0 until n) {
            // Exponential log-frequency glide — frequency walks, phase stays continuous.
            curLnFreq += gk * (targetLnFreq - curLnFreq)
            val freqHz = exp(curLnFreq)

            // Click-free amplitude/pan smoothing (separate attack/release).
            val ampCoeff = if (ampTgt > ampCur) amk else arel
            ampCur += ampCoeff * (ampTgt - ampCur)
            panCur += pk * (panTgt - panCur)

            val sample = SineLut.lookup(phase) * ampCur

            // Advance phase; keep it in [0,1) so lookup() never goes out of range.
            phase += (freqHz / sr)
            // freqHz is exp(...) and always positive, so floor keeps the phase in [0,1) even when
            // one step exceeds a whole cycle.
            phase -= floor(phase)

            var left = sample * EqualPowerPan.gainL(panCur) * mg
            var right = sample * EqualPowerPan.gainR(panCur) * mg
            if (toneEnabled) {
                toneL += toneCoeff * (left - toneL)
                toneR += toneCoeff * (right - toneR)
                left = toneL
                right = toneR
            }
            outL[s] = left
            outR[s] = right
        }
    }

    private companion object {
        // Starting frequency before the first active note.
        const val DEFAULT_FREQ_HZ = 440f
        // tau_glide = glideMs / GLIDE_TAUS; 5 taus ≈ 99% convergence over glideMs.
        const val GLIDE_TAUS = 5f
    }
}
