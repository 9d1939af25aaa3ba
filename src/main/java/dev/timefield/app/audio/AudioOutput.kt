package dev.timefield.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import dev.timefield.app.audio.dsp.AudioBlock
import dev.timefield.app.audio.dsp.AudioParams
import dev.timefield.app.audio.dsp.AudioSource
import dev.timefield.app.audio.dsp.EffectsChain
import dev.timefield.app.audio.dsp.ScoreGridSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Live output: plays an [AudioSource] through the shared [EffectsChain] on a stream-mode
 * [AudioTrack] (stereo float PCM at [sampleRateHz]), fed from its own thread in blocks of
 * [BLOCK_FRAMES] frames. Each block runs `updateParams → fill → process` exactly like
 * [dev.timefield.app.audio.dsp.OfflineRenderer], and is handed to [captureBus] before it is
 * written.
 *
 * One session plays at a time: [start] replaces the running one. A finite [ScoreGridSource]
 * ends the session once it is exhausted and then calls `onEnd`; a session ended by [start],
 * [stop] or [release] never calls it.
 *
 * @param context the app context the output belongs to.
 */
class AudioOutput(
    context: Context,
    private val effectsChain: EffectsChain,
    private val sampleRateHz: Int,
    private val captureBus: SynthPcmCaptureBus? = null,
) {
    /** Latest effect parameters; the audio thread applies them at the next block. */
    @Volatile private var params = AudioParams()

    // Guarded by this.
    private var session: Session? = null

    /** Stops any running session and starts playing [source] with [params]. */
    @Synchronized
    fun start(source: AudioSource, params: AudioParams, onEnd: () -> Unit) {
        session?.cancel()
        this.params = params
        session = Session(source, onEnd).also { it.thread.start() }
    }

    /** Pushes new effect parameters to the running session. */
    fun updateParams(params: AudioParams) {
        this.params = params
    }

    /** Silences and ends the running session, if any, without calling its `onEnd`. */
    @Synchronized
    fun stop() {
        session?.cancel()
        session = null
    }

    /** Ends the running session and frees its track. */
    fun release() = stop()

    private inner class Session(
        private val source: AudioSource,
        private val onEnd: () -> Unit,
    ) {
        val thread = Thread(::run, THREAD_NAME)

        /** Cleared by [cancel]; a session that ends while still running ended on its own. */
        @Volatile private var running = true
        @Volatile private var track: AudioTrack? = null

        private fun run() {
            try {
                val out = buildTrack()
                track = out
                val block = AudioBlock.allocate(BLOCK_FRAMES)
                val interleaved = FloatArray(BLOCK_FRAMES * CHANNELS)
                // The float samples go to the track as native-order bytes.
                val bytes = ByteBuffer.allocateDirect(interleaved.size * BYTES_PER_SAMPLE)
                    .order(ByteOrder.nativeOrder())
                val floats = bytes.asFloatBuffer()
                if (running) out.play()
                while (running) {
                    block.frames = BLOCK_FRAMES
                    effectsChain.updateParams(params)
                    source.fill(block)
                    effectsChain.process(block)
                    // Only the grid's own frames of the last block are played, not the silence
                    // padded after it.
                    val exhausted = source is ScoreGridSource && source.isExhausted
                    val frames = if (exhausted) source.framesProducedInLastFill() else BLOCK_FRAMES
                    for (i in 0 until frames) {
                        interleaved[i * CHANNELS] = block.left[i]
                        interleaved[i * CHANNELS + 1] = block.right[i]
                    }
                    captureBus?.feed(interleaved, frames * CHANNELS, sampleRateHz)
                    floats.clear()
                    floats.put(interleaved, 0, frames * CHANNELS)
                    bytes.clear()
                    bytes.limit(frames * CHANNELS * BYTES_PER_SAMPLE)
                    if (!writeFully(out, bytes) || exhausted) break
                }
                // In stream mode, stop() still plays out what was written.
                if (running) out.stop()
            } catch (faulted: Exception) {
                Log.e(TAG, "audio output failed", faulted)
            }
            if (running) onEnd()
        }

        /**
         * Writes the remaining bytes of [data], blocking; each write moves its position. False
         * when the track reports an error.
         */
        private fun writeFully(out: AudioTrack, data: ByteBuffer): Boolean {
            while (data.hasRemaining() && running) {
                val n = out.write(data, data.remaining(), AudioTrack.WRITE_BLOCKING)
                if (n < 0) {
                    Log.e(TAG, "AudioTrack.write failed: $n")
                    return false
                }
            }
            return true
        }

        /** Silences the track at once, waits for the thread and frees the track. */
        fun cancel() {
            running = false
            // pause + flush drop what is buffered; stop wakes a write blocked on a full buffer.
            track?.run {
                pause()
                flush()
                stop()
            }
            thread.join()
            track?.release()
        }
    }

    private fun buildTrack(): AudioTrack {
        val minBytes = AudioTrack.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            // At least two blocks, so a block write never waits on the whole buffer.
            .setBufferSizeInBytes(maxOf(minBytes, 2 * BLOCK_FRAMES * CHANNELS * BYTES_PER_SAMPLE))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    private companion object {
        /** Matches the EffectsChain's smoothing block and ScoreGridSource's largest block. */
        const val BLOCK_FRAMES = 512
        const val CHANNELS = 2
        const val BYTES_PER_SAMPLE = 4
        const val THREAD_NAME = "TimefieldAudioOut"
        const val TAG = "TimefieldAudioOut"
    }
}
