package dev.timefield.app.audio.dsp

import kotlin.math.tanh

/**
 * Soft limiter: each output sample is 0.25·tanh(previous input) + 0.5·tanh(midpoint of previous
 * and current input) + 0.25·tanh(current input), per channel, with the previous input and its
 * tanh carried across blocks. The output stays within [-1, 1].
 */
internal class SoftLimiter : Processor {
  // Previous input and its tanh per channel, carried across blocks.
  private var prevInL = 0f
  private var prevInR = 0f
  private var prevTanhL = 0f
  private var prevTanhR = 0f

  override fun process(block: AudioBlock) {
    val n = block.frames
    var pInL = prevInL; var pInR = prevInR; var pTanhL = prevTanhL; var pTanhR = prevTanhR
    for (i in 0 until n) {
      val xl = block.left[i]; val xr = block.right[i]
      // Weights 0.5, 0.25 and 0.25 sum to 1 and each tanh lies in [-1, 1], which bounds the
      // output; a steady input of 1 settles at tanh(1) ≈ 0.76.
      val tMidL = tanh(0.5f * (pInL + xl)); val tXL = tanh(xl)
      block.left[i] = 0.5f * tMidL + 0.25f * pTanhL + 0.25f * tXL
      val tMidR = tanh(0.5f * (pInR + xr)); val tXR = tanh(xr)
      block.right[i] = 0.5f * tMidR + 0.25f * pTanhR + 0.25f * tXR
      pInL = xl; pTanhL = tXL; pInR = xr; pTanhR = tXR
    }
    prevInL = pInL; prevTanhL = pTanhL; prevInR = pInR; prevTanhR = pTanhR
  }
}
