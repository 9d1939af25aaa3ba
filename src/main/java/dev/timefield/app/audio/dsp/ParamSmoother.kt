package dev.timefield.app.audio.dsp

import kotlin.math.exp

/** One-pole smoother stepped once per block of [blockSize] frames; a [timeConstantMs] <= 0 jumps straight to the target. */
class ParamSmoother(initial: Float, timeConstantMs: Float = 20f, sampleRateHz: Int, blockSize: Int = 512) {
  /**
   * Per-block step is 1 - exp(-blockMs / tau); 512 frames at 48000 Hz is about 10.67 ms, so tau 20
   * ms gives about 0.41.
   */
  private val coeff = (1.0 - exp(-(blockSize.toFloat() / sampleRateHz * 1000f).toDouble() / timeConstantMs))
    .toFloat().let { if (timeConstantMs <= 0f) 1f else it }
  private var current = initial
  private var target = initial

  fun towards(target: Float) { this.target = target }
  fun next(): Float { current += (target - current) * coeff; return current }
  val value: Float get() = current
}
