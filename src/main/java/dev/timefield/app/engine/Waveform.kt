package dev.timefield.app.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Waveforms in -1..1 with one cycle per unit of x. */
enum class Waveform {
    SINE { override fun eval(x: Float) = sin(2f * PI.toFloat() * x) },
    TRIANGLE { override fun eval(x: Float): Float {
        // The quarter-cycle shift matches SINE's phase: x=0 gives 0, x=0.25 gives the peak 1.
        val phase = (x - 0.25f) - kotlin.math.floor(x - 0.25f)
        return 4f * abs(phase - 0.5f) - 1f
    } },
    SAW { override fun eval(x: Float): Float {
        val phase = x - kotlin.math.floor(x)
        return 2f * phase - 1f
    } },
    RANDOM { override fun eval(x: Float): Float {
        // Integer hash of the cycle index: a pseudo-random level held constant over each unit of x
        var h = kotlin.math.floor(x).toInt() - 1640531527
        h = (h xor (h ushr 16)) * 2146121005
        h = (h xor (h ushr 15)) * -2073254261
        // Bits 8–31 divided by 2^24 give a level in [0, 1), so output is in [-1, 1).
        val unit = (((h xor (h ushr 16)) ushr 8) and 0xffffff) / 16777216f
        return 2f * unit - 1f
    } };

    abstract fun eval(x: Float): Float
}
