package dev.timefield.app.audio.dsp

internal object VoiceSelector {
  /**
   * Keep at most [maxVoices] of the loudest rows of [amp] in [out], zeroing the rest.
   *
   * Rows selected in the previous call ([prevSelected]) compete at `amp * (1 + stickiness)`, so
   * the choice doesn't flicker between near-equal rows; [prevSelected] is then updated with the
   * new selection. `maxVoices <= 0` copies [amp] into [out] unchanged.
   */
  fun reduce(amp: FloatArray, out: FloatArray, maxVoices: Int, prevSelected: BooleanArray, stickiness: Float) {
    val rows = amp.size
    if (maxVoices <= 0) { System.arraycopy(amp, 0, out, 0, rows); return }
    for (i in 0 until rows) out[i] = 0f
    val bonus = if (stickiness > 0f) stickiness else 0f
    val voices = if (maxVoices < rows) maxVoices else rows
    for (picks in 0 until voices) {
      var bestIdx = -1
      var bestEff = 0f
      for (i in 0 until rows) {
        // Skips rows already picked and rows at or below zero, so fewer than maxVoices may be
        // kept.
        if (out[i] != 0f || amp[i] <= 0f) continue
        // Example: stickiness 0.15 lets a previously selected row at 0.5 compete as 0.575 and beat
        // a new row at 0.55.
        val eff = if (prevSelected[i]) amp[i] * (1f + bonus) else amp[i]
        if (eff > bestEff) { bestEff = eff; bestIdx = i }
      }
      if (bestIdx < 0) break
      out[bestIdx] = amp[bestIdx]
    }
    for (i in 0 until rows) prevSelected[i] = out[i] != 0f
  }

  /** Index of the loudest row, or -1 if silent — the monophonic voice when glide owns one line. */
  fun dominantRow(amp: FloatArray): Int {
    var bestIdx = -1
    var best = 0f
    // Strict comparison: ties go to the lowest index.
    for (i in amp.indices) if (amp[i] > best) { best = amp[i]; bestIdx = i }
    return bestIdx
  }
}
