/*
 * Writes a 44-byte RIFF/WAVE header and then interleaved left/right 16-bit samples into one
 * preallocated array. The local helpers ascii, i32 and i16 share the write cursor p, so the header
 * fields must be emitted in exactly this order to land at their fixed offsets.
 */
package dev.timefield.app.audio.dsp

import kotlin.math.roundToInt

/**
 * Encodes stereo float PCM frames to an in-memory WAV byte array (PCM 16-bit). Clamps, then
 * converts to little-endian int16 quanta. Stereo only.
 */
object WavEncoder {

    private const val CHANNELS = 2
    private const val BITS_PER_SAMPLE = 16
    /**
     * Bytes per stereo frame: 2 channels * 16 bits / 8 = 4.
     */
    private const val BLOCK_ALIGN = CHANNELS * BITS_PER_SAMPLE / 8
    private const val HEADER_BYTES = 44

    /**
     * @param left length must equal [right] length
     */
    fun encode(left: FloatArray, right: FloatArray, sampleRateHz: Int): ByteArray {
        require(left.size == right.size) { "left/right must be equal length (${left.size} vs ${right.size})" }
        val frameCount = left.size
        // For example, 1000 frames give 4000 data bytes and a 4044-byte array.
        val dataBytes = frameCount * BLOCK_ALIGN
        val out = ByteArray(HEADER_BYTES + dataBytes)

        var p = 0
        fun ascii(s: String) {
            for (c in s) out[p++] = c.code.toByte()
        }
        fun i32(v: Int) {
            out[p++] = (v and 0xFF).toByte()
            out[p++] = (v ushr 8 and 0xFF).toByte()
            out[p++] = (v ushr 16 and 0xFF).toByte()
            out[p++] = (v ushr 24 and 0xFF).toByte()
        }
        fun i16(v: Int) {
            out[p++] = (v and 0xFF).toByte()
            out[p++] = (v ushr 8 and 0xFF).toByte()
        }

        ascii("RIFF")
        // RIFF chunk size excludes the first 8 bytes: it is the 36 remaining header bytes plus the
        // sample data.
        i32(36 + dataBytes)
        ascii("WAVE")
        ascii("fmt ")
        i32(16)
        i16(1)
        i16(CHANNELS)
        i32(sampleRateHz)
        // Byte rate; at 48000 Hz this is 48000 * 2 * 2 = 192000.
        i32(sampleRateHz * CHANNELS * BITS_PER_SAMPLE / 8)
        i16(BLOCK_ALIGN)
        i16(BITS_PER_SAMPLE)
        ascii("data")
        i32(dataBytes)

        for (i in 0 until frameCount) {
            // i16 keeps only the low 16 bits, so -32768 is written as 0x00 0x80.
            i16(quantize(left[i]))
            i16(quantize(right[i]))
        }
        return out
    }

    /**
     * Positive values scale by 32767 and negative values by 32768, so 1.0 maps to 32767 and -1.0
     * to -32768, the int16 extremes.
     */
    private fun quantize(sample: Float): Int {
        val clamped = sample.coerceIn(-1f, 1f)
        return if (clamped >= 0f) {
            (clamped * Short.MAX_VALUE).roundToInt()
        } else {
            (clamped * 32768f).roundToInt()
        }
    }
}
