package dev.timefield.app.audio.dsp

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * An additive sine bank over a fixed set of frequencies. The owner pushes a target amplitude and
 * pan per oscillator with [pushColumn]; per-sample one-pole smoothers approach them (amplitude with
 * separate attack and release rates). Each oscillator is split into stereo by [EqualPowerPan], the
 * mix is scaled by `masterGain / sqrt(activeCount)` so composite sums don't clip, and an optional
 * one-pole lowpass at [toneCutoffHz] darkens the mix; [TONE_OFF] (the default) bypasses it.
 */
class Sonifier(
  private val freqHz: FloatArray,
  private val sampleRate: Int,
  tauSeconds: Float = 0.01f,
  private val masterGain: Float = 1f,
  attackSeconds: Float = tauSeconds,
  releaseSeconds: Float = tauSeconds,
  toneCutoffHz: Float = TONE_OFF,
) : AudioSource {
  companion object {
    /** Cutoff value that leaves the tone filter off. */
    const val TONE_OFF: Float = Float.MAX_VALUE
  }
  private val rows = freqHz.size

  // Per-sample one-pole coefficient for pan and normalisation smoothing, from a time constant in seconds.
  private val k = 1f - exp(-1f / (sampleRate * tauSeconds))

  // Asymmetric envelope: rising amplitude targets use kAttack, falling ones kRelease.
  private val kAttack = 1f - exp(-1f / (sampleRate * attackSeconds))
  private val kRelease = 1f - exp(-1f / (sampleRate * releaseSeconds))

  // Tone: one-pole lowpass on the mix, coeff = 1-exp(-2pi*cutoff/sampleRate); bypassed unless the
  // cutoff is positive and below 0.49 × sampleRate.
  private val toneEnabled = toneCutoffHz > 0f && toneCutoffHz < sampleRate * 0.49f
  /**
   * Example: 1000 Hz at 48000 Hz gives 1 - exp(-0.1309) ≈ 0.123.
   */
  private val toneCoeff = if (toneEnabled) (1.0 - exp(-2.0 * PI * toneCutoffHz / sampleRate)).toFloat() else 1f
  private var toneL = 0f; private var toneR = 0f

  // Per-oscillator phase increment in cycles per sample.
  private val phaseInc = FloatArray(rows) { freqHz[it] / sampleRate }

  // Per-oscillator smoothed amplitude.
  internal val ampCur = FloatArray(rows)

  // Per-oscillator smoothed pan and phase accumulator in [0,1).
  internal val panCur = FloatArray(rows)
  internal val phase = FloatArray(rows)

  // Per-oscillator targets and the mix normalisation — set by [pushColumn], held across [fill] calls.
  private val ampTgt = FloatArray(rows)
  private val panTgt = FloatArray(rows)
  private var normTgt = masterGain
  internal var normCur = masterGain

  override fun fill(block: AudioBlock) {
    val n = block.frames
    val left = block.left
    val right = block.right
    for (frame in 0 until n) {
      // Smoothing the normalisation per sample avoids a gain step when the active count changes
      // between columns.
      normCur += (normTgt - normCur) * k
      var l = 0f
      var r = 0f
      for (i in 0 until rows) {
        // Asymmetric ramp: a rising target uses kAttack, a falling one kRelease.
        ampCur[i] += (ampTgt[i] - ampCur[i]) * (if (ampTgt[i] > ampCur[i]) kAttack else kRelease)
        panCur[i] += (panTgt[i] - panCur[i]) * k
        val s = SineLut.lookup(phase[i]) * ampCur[i]
        // Advance the phase and wrap it back into [0, 1).
        var ph = phase[i] + phaseInc[i]
        // floor also wraps an increment above one cycle, that is, a frequency above the sample
        // rate.
        ph -= floor(ph)
        phase[i] = ph
        l += EqualPowerPan.gainL(panCur[i]) * s
        r += EqualPowerPan.gainR(panCur[i]) * s
      }
      val outL = l * normCur
      val outR = r * normCur
      if (toneEnabled) {
        toneL += (outL - toneL) * toneCoeff
        toneR += (outR - toneR) * toneCoeff
        left[frame] = toneL; right[frame] = toneR
      } else {
        left[frame] = outL; right[frame] = outR
      }
    }
  }

  /** Push the column's per-oscillator goals. [ampTargets] and [panTargets] are length-rows. The
   *  composite norm `masterGain/sqrt(activeCount)` is computed here, counting targets above zero. */
  fun pushColumn(ampTargets: FloatArray, panTargets: FloatArray) {
    require(ampTargets.size == rows && panTargets.size == rows) {
      "target vectors must be sized $rows (got amp=${ampTargets.size}, pan=${panTargets.size})"
    }
    var active = 0
    for (i in 0 until rows) {
      ampTgt[i] = ampTargets[i]; panTgt[i] = panTargets[i]
      // Only strictly positive targets count; a zero row still rings out its release but isn't
      // counted.
      if (ampTargets[i] > 0f) active++
    }
    // Example: masterGain 1 with 4 active rows gives 0.5; with none active the guard avoids
    // dividing by zero and keeps masterGain.
    normTgt = if (active > 0) masterGain / sqrt(active.toFloat()) else masterGain
  }

}
