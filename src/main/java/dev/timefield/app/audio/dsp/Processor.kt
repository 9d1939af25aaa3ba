package dev.timefield.app.audio.dsp

/** In-place processor over a rendered [AudioBlock], e.g. [SoftLimiter]. */
fun interface Processor {
  /**
   * Called once per block; implementations may keep state between calls, as SoftLimiter does.
   */
  fun process(block: AudioBlock)
}
