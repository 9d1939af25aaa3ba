package dev.timefield.app.audio.dsp

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * [SIZE]-entry sine table over one cycle, plus one guard sample so interpolation never wraps.
 */
internal object SineLut {
  const val SIZE = 4096
  // One guard sample at SIZE so that with p in [0,1] → x in [0, SIZE] the interpolation's upper
  // tap at index+1 (max SIZE) stays inside the table.
  private val table = FloatArray(SIZE + 1)

  init { for (i in 0 until SIZE) table[i] = sin(2.0 * PI * i / SIZE).toFloat() }
  init { table[SIZE] = table[0] }  // boundary-guard sample — duplicate of index 0

  /** Sine of [phase01] cycles, wrapped into [0, 1) and linearly interpolated between table entries. */
  fun lookup(phase01: Float): Float {
    // Subtracting the floor wraps negatives too: -0.25 becomes 0.75, and 1.25 becomes 0.25.
    val p = phase01 - floor(phase01.toDouble()).toFloat()
    val x = p * SIZE
    // A phase just below a whole number wraps to exactly 1 in float precision; index SIZE - 1 with
    // frac 1 then reads the guard sample.
    val i = minOf(x.toInt(), SIZE - 1)
    val frac = x - i
    // Linear interpolation: x = 1024.5 lands halfway between table[1024] and table[1025].
    return table[i] + (table[i + 1] - table[i]) * frac
  }
}
