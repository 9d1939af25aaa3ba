package dev.timefield.app.sonify

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pitch table.
 *
 * Maps row index → frequency along the pitch axis, stepping from [lowHz] toward [highHz]
 * and optionally snapping to a [Scale] relative to a root. [transposeSemitones] shifts the
 * whole table — a constant multiply applied *after* the Hz build.
 */
object PitchTable {

    // Scale interval sets (semitones above root, one octave).
    private val MAJOR_PENT = setOf(0, 2, 4, 7, 9)
    private val MINOR_PENT = setOf(0, 3, 5, 7, 10)
    private val MAJOR_DIATONIC = setOf(0, 2, 4, 5, 7, 9, 11)
    private val MINOR_DIATONIC = setOf(0, 2, 3, 5, 7, 8, 10) // natural minor (aeolian)
    private val DORIAN = setOf(0, 2, 3, 5, 7, 9, 10)
    private val WHOLE_TONE = setOf(0, 2, 4, 6, 8, 10)

    private fun log2(x: Float): Float = (ln(x.toDouble()) / ln(2.0)).toFloat()

    /**
     * Build a [rows]-entry Hz table from [lowHz] (row 0) toward [highHz] (row [rows]-1),
     * quantized to [scale] relative to [rootHz], then shifted by [transposeSemitones].
     *
     * Rows step linearly in log-frequency; snapped scales pick the nearest in-scale degree.
     * [Scale.HARMONIC_SERIES] ignores the range and uses integer multiples of [rootHz].
     * Allocates [rows] floats per call.
     */
    fun buildFreqTable(
        lowHz: Float,
        highHz: Float,
        rows: Int,
        scale: Scale,
        rootHz: Float = lowHz,
        reversePitchAxis: Boolean = false,
        transposeSemitones: Float = 0f,
    ): FloatArray {
        require(rows > 0) { "rows must be positive" }
        val table = FloatArray(rows)
        // Clamped to at least 1 so a single row does not divide by zero; row 0 is then lowHz.
        val span = (rows - 1).coerceAtLeast(1)
        for (i in 0 until rows) {
            table[i] = when (scale) {
                // Integer multiples of a fundamental — nth partial, f_n = n·root.
                Scale.HARMONIC_SERIES -> (i + 1) * rootHz
                Scale.CONTINUOUS -> continuousHz(lowHz, highHz, i, span)
                Scale.CHROMATIC -> snapToScale(lowHz, highHz, i, span, rootHz, null)
                Scale.MAJOR_PENTATONIC -> snapToScale(lowHz, highHz, i, span, rootHz, MAJOR_PENT)
                Scale.MINOR_PENTATONIC -> snapToScale(lowHz, highHz, i, span, rootHz, MINOR_PENT)
                Scale.MAJOR -> snapToScale(lowHz, highHz, i, span, rootHz, MAJOR_DIATONIC)
                Scale.MINOR -> snapToScale(lowHz, highHz, i, span, rootHz, MINOR_DIATONIC)
                Scale.DORIAN -> snapToScale(lowHz, highHz, i, span, rootHz, DORIAN)
                Scale.WHOLE_TONE -> snapToScale(lowHz, highHz, i, span, rootHz, WHOLE_TONE)
            }
        }
        // Reversing the entry order flips the pitch axis.
        if (reversePitchAxis) table.reverse()
        // Transposition: constant multiply after the build.
        if (transposeSemitones != 0f) {
            // For example, +12 semitones gives a factor of 2 and -12 gives 0.5.
            val factor = 2f.pow(transposeSemitones / 12f)
            for (i in table.indices) table[i] *= factor
        }
        return table
    }

    /** Pure logarithmic continuum — step i of [span] between [lowHz] and [highHz]. */
    private fun continuousHz(lowHz: Float, highHz: Float, i: Int, span: Int): Float {
        val t = i.toFloat() / span
        // Geometric interpolation. For example, low 100, high 400, span 2 and i = 1 give 200.
        return lowHz * (highHz / lowHz).pow(t)
    }

    /** Nearest in-scale degree to row i's continuous target, as a root-anchored frequency. */
    private fun snapToScale(
        lowHz: Float, highHz: Float, i: Int, span: Int, rootHz: Float, allowed: Set<Int>?,
    ): Float {
        val contHz = continuousHz(lowHz, highHz, i, span)
        // For example, contHz 220 over root 110 gives 12 semitones.
        val contSemi = 12f * log2(contHz / rootHz) // continuous semitones above root
        val snapped = if (allowed == null) {
            contSemi.roundToInt()
        } else {
            // Nearest semitone within ±6 whose pitch class (mod 12) is in the interval set.
            var best = contSemi.roundToInt()
            var bestErr = Float.MAX_VALUE
            // The 13-semitone window covers every pitch class, so any non-empty set yields a
            // candidate. Strict < keeps the lower k on ties.
            for (k in (contSemi.roundToInt() - 6)..(contSemi.roundToInt() + 6)) {
                val s = Math.floorMod(k, 12)
                if (allowed.contains(s)) {
                    val err = abs(k - contSemi)
                    if (err < bestErr) { bestErr = err; best = k }
                }
            }
            best
        }
        // Anchored to rootHz, so a snapped value can land slightly outside lowHz..highHz.
        return rootHz * 2f.pow(snapped / 12f)
    }
}
