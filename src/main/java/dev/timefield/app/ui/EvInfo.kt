/*
 * Converts integer indices to step values: evOf multiplies by stepNumerator/stepDenominator (index
 * 3 at 1/3 gives 1.0), and a zero denominator makes every value 0.
 */
package dev.timefield.app.ui

data class EvInfo(
    val min: Int,
    val max: Int,
    val stepNumerator: Int,
    val stepDenominator: Int,
    val supported: Boolean
) {
    val stepEv: Float get() = if (stepDenominator == 0) 0f else stepNumerator.toFloat() / stepDenominator
    fun evOf(index: Int): Float = index * stepEv
    fun clamp(index: Int): Int = index.coerceIn(min, max)
}
