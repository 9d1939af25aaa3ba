package dev.timefield.app.audio

import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Captures the synthesized audio as interleaved stereo 16-bit PCM into a cache .pcm file at the
 * rate of the first fed block; [end] hands back its location plus that rate.
 *
 * The written timeline is anchored to the elapsed-realtime clock: before each block,
 * [PcmCaptureTimeline.padFrames] decides how many silent frames to insert (bounded by
 * [MAX_GAP_FRAMES]) so the file's frame axis follows the writing clock.
 */
class SynthPcmCaptureBus {

    /**
     * A finished INTERLEAVED stereo 16-bit PCM capture.
     *
     * @property frameCount the number of PCM frames actually written to [pcmFile].
     */
    class Capture(
        val pcmFile: File,
        val sampleRate: Int,
        val channelCount: Int,
        val frameCount: Long,
    )

    private val lock = Any()

    private var out: DataOutputStream? = null
    private var file: File? = null
    private var sampleRate: Int = 0
    private var startNanos: Long = 0L
    private var framesWritten: Long = 0L

    /**
     * Read without the lock so feed can return early; freeze clears it without taking the lock.
     */
    @Volatile private var capturing: Boolean = false

    /** Starts capturing into a fresh cache file. False when the cache file cannot be created. */
    fun begin(cacheDir: File): Boolean = synchronized(lock) {
        // A repeated begin closes the previous stream before replacing it.
        closeQuietly()
        val target = File(cacheDir, "timefield-synth-${System.currentTimeMillis()}.pcm")
        try {
            val stream = DataOutputStream(BufferedOutputStream(FileOutputStream(target)))
            out = stream
            file = target
            sampleRate = 0
            framesWritten = 0L
            // The padding timeline measures elapsed realtime from this instant.
            startNanos = SystemClock.elapsedRealtimeNanos()
            capturing = true
            true
        } catch (faulted: Throwable) {
            Log.e(TAG, "capture begin failed", faulted)
            closeQuietly()
            false
        }
    }

    /**
     * Writes one interleaved stereo block, preceded by any timeline padding. A failure drops the
     * capture instead of throwing.
     */
    fun feed(interleaved: FloatArray, sampleCount: Int, sampleRateHz: Int) {
        if (!capturing) return
        synchronized(lock) {
            val stream = out ?: return
            if (sampleCount <= 0) return
            // Only the first block's rate goes into the Capture; each later block still passes its
            // own rate to padFrames.
            if (sampleRate == 0) sampleRate = sampleRateHz
            // An odd count drops the trailing half frame, e.g. 1025 samples give 512 frames.
            val frames = sampleCount / CHANNELS
            try {
                val nowRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                var padFrames = PcmCaptureTimeline.padFrames(
                    nowRealtimeNanos - startNanos,
                    frames,
                    framesWritten,
                    sampleRateHz,
                    MAX_GAP_FRAMES,
                )
                // Each pad frame is a zero left and a zero right sample. Counting them in
                // framesWritten keeps the next padFrames call from padding the same gap again.
                while (padFrames-- > 0L) {
                    stream.writeShort(0)
                    stream.writeShort(0)
                    framesWritten++
                }
                // DataOutputStream writes each short big-endian, so the file holds big-endian
                // 16-bit samples.
                for (i in 0 until frames * CHANNELS) {
                    stream.writeShort(interleaved[i].toPcm16())
                }
                framesWritten += frames.toLong()
            } catch (faulted: Throwable) {
                Log.e(TAG, "capture feed failed; dropping synth capture", faulted)
                // Cleared before closing so later feeds return early. Because out becomes null,
                // end then returns null.
                capturing = false
                closeQuietly()
            }
        }
    }

    /**
     * Stops accepting blocks but KEEPS the in-progress file open for [end] to finalize. Blocks fed
     * after the freeze are dropped.
     */
    fun freeze() {
        capturing = false
    }

    /** Finalizes and returns the capture file, or null when nothing usable was recorded. */
    fun end(): Capture? = synchronized(lock) {
        capturing = false
        // Null when begin never succeeded or the capture was already dropped or finished.
        val stream = out ?: return null
        val target = file
        try {
            stream.flush()
            stream.close()
            out = null
            file = null
            // A zero sampleRate means no block was ever fed; such an empty file is deleted rather
            // than returned.
            if (target != null && sampleRate > 0 && framesWritten > 0L) {
                Capture(
                    pcmFile = target,
                    sampleRate = sampleRate,
                    channelCount = CHANNELS,
                    frameCount = framesWritten,
                )
            } else {
                target?.delete()
                null
            }
        } catch (faulted: Throwable) {
            Log.e(TAG, "capture end failed", faulted)
            closeQuietly()
            null
        }
    }

    /**
     * Throws the current in-progress capture file away WITHOUT producing a [Capture]. Idempotent.
     */
    fun discard() {
        synchronized(lock) {
            capturing = false
            val dropped = file
            closeQuietly()
            dropped?.delete()
        }
    }

    private fun closeQuietly() {
        // Close errors are ignored so cleanup always clears both fields.
        runCatching { out?.close() }
        out = null
        file = null
    }

    private fun Float.toPcm16(): Int {
        val clamped = if (this > 1f) 1f else if (this < -1f) -1f else this
        // Scales by 32767, so -1f maps to -32767, never -32768. toInt truncates toward zero: 0.5f
        // gives 16383.
        return (clamped * Short.MAX_VALUE).toInt()
    }

    private companion object {
        const val MAX_GAP_FRAMES = 1_440_000L
        const val CHANNELS = 2
        const val TAG = "TimefieldSynthCap"
    }
}
