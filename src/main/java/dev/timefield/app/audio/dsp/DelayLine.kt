package dev.timefield.app.audio.dsp

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Stereo feedback delay at [sampleRateHz] with an optional ping-pong mode. The channel lines
 * ([bufL], [bufR]) hold up to [maxDelayMs] of audio.
 */
class DelayLine(private val sampleRateHz: Int, private val maxDelayMs: Float = 1200f) : Processor {
    /** Line length in samples for [maxDelayMs]. */
    private val bufLen = (ceil(maxDelayMs / 1000.0 * sampleRateHz).toInt()).coerceAtLeast(1)
    /**
     * Example: 1200 ms at 48000 Hz gives 57600 samples per channel.
     */
    private val bufL = FloatArray(bufLen)
    private val bufR = FloatArray(bufLen)
    private var writePos = 0

    /** Delay time in ms, clamped to 40..[maxDelayMs]. */
    var timeMs: Float = 200f
        set(value) { field = value.coerceIn(40f, maxDelayMs) }

    /** Feedback gain, clamped to 0..0.85. */
    var feedback: Float = 0f
        set(value) { field = value.coerceIn(0f, 0.85f) }
    var mix: Float = 0.5f
        set(value) { field = value.coerceIn(0f, 1f) }
    var pingPong: Boolean = false

    override fun process(block: AudioBlock) {
        val n = block.frames
        val left = block.left
        val right = block.right

        // Example: 200 ms at 48000 Hz gives 9600 samples. The clamp to bufLen keeps the read index
        // within one wrap of the write index.
        val d = (timeMs / 1000f * sampleRateHz).roundToInt().coerceIn(1, bufLen)
        // Properties are read once per block, so changes take effect at the next block.
        val fb = feedback
        val m = mix
        val dry = 1f - m

        var w = writePos
        if (pingPong) {
            for (i in 0 until n) {
                // Reading before writing means a delay of bufLen reads the oldest sample before it
                // is overwritten.
                var r = w - d; if (r < 0) r += bufLen
                val delL = bufL[r]; val delR = bufR[r]
                val xL = left[i]; val xR = right[i]
                bufL[w] = xL + fb * delR // cross-couple: L recirculates from R's taps and vice versa
                bufR[w] = xR + fb * delL
                // The output taps are swapped too, so each echo appears on the opposite side.
                left[i] = xL * dry + delR * m
                right[i] = xR * dry + delL * m
                if (++w == bufLen) w = 0
            }
        } else {
            for (i in 0 until n) {
                var r = w - d; if (r < 0) r += bufLen
                val delL = bufL[r]; val delR = bufR[r]
                val xL = left[i]; val xR = right[i]
                bufL[w] = xL + fb * delL // each channel recirculates on itself
                bufR[w] = xR + fb * delR
                left[i] = xL * dry + delL * m
                right[i] = xR * dry + delR * m
                if (++w == bufLen) w = 0
            }
        }
        // The write position carries over so the delay stays continuous across blocks.
        writePos = w
    }
}
