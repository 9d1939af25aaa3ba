/*
 * Turns colour channel values into Rec. 709 luminance, a red-versus-green pan clamped to -1..1, a
 * gated gamma amplitude curve and a capped per-row gain.
 */
package dev.timefield.app.sonify

import kotlin.math.pow

object CellMapping {

    fun luminance(r: Float, g: Float, b: Float): Float =
        0.2126f * r + 0.7152f * g + 0.0722f * b

    fun pan(r: Float, g: Float, width: Float, epsilon: Float = 0.0001f): Float =
        ((g - r) / (r + g + epsilon) * width).coerceIn(-1f, 1f)

    fun shapeAmplitude(y: Float, curve: AmplitudeCurve): Float =
        if (y < curve.gateThreshold) 0f
        else y.coerceIn(0f, 1f).pow(curve.gamma)

    private const val NOMINAL_OCTAVE_SPAN = 6f

    /**
     * Spreads rows over a nominal six octaves; with 7 rows, row 6 asks 18 dB, is capped at 12 and
     * returns about 3.98.
     */
    fun equalLoudnessTilt(
        rowIndex: Int,
        rowCount: Int,
        dbPerOctave: Float = 3f,
        capDb: Float = 12f,
    ): Float {
        if (dbPerOctave == 0f) return 1f
        val span = (rowCount - 1).coerceAtLeast(1)
        val octaves = rowIndex * NOMINAL_OCTAVE_SPAN / span
        val db = (dbPerOctave * octaves).coerceAtMost(capDb)
        return 10.0.pow((db / 20f).toDouble()).toFloat()
    }

    data class AmplitudeCurve(val gamma: Float = 2.2f, val gateThreshold: Float = 0.02f)
}
