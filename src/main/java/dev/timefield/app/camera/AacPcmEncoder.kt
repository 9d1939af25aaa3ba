package dev.timefield.app.camera

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import dev.timefield.app.audio.PcmCaptureTimeline
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Synchronous MediaCodec pull-until-EOS feeder that turns a 16-bit PCM file written at
 * [sampleRate] into compressed AAC-LC [MediaCodec.BufferInfo]+ByteBuffer output samples via a
 * streaming callback, using the output format reported by the encoder.
 * INVARIANT: INFO_OUTPUT_FORMAT_CHANGED is not acted on after [onFormat] — a second occurrence is
 * treated as an error (single-output contract).
 */
object AacPcmEncoder {

    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
     * draining output.
     */
    private const val TIMEOUT_US = 10_000L
    private const val AAC_BITRATE = 128_000

    /**
     * Create and configure (NOT start) the AAC encoder: AAC-LC (aac-profile 2), 16 KiB max input.
     * @param sampleRate PCM sample rate in Hz
     * @param channels number of interleaved PCM channels
     */
    @Throws(IOException::class)
    fun buildEncoder(sampleRate: Int, channels: Int): MediaCodec {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BITRATE)
        // 16 KiB holds 4096 stereo 16-bit frames.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, /* surface= */ null, /* crypto= */ null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        return codec
    }

    /**
     * Streaming encode: pull-until-EOS loop that feeds PCM from [pcmFile] into the (already
     * started) [encoder] and streams compressed output buffers to [writeSample]. The caller
     * supplies the track lazily via [onFormat] — it receives the encoder's output format and
     * returns the track index to route samples to. BufferInfo has an explicit (offset, size)
     * window into a larger shared MediaCodec output buffer; the buffer's position/limit are set
     * to it before the callback.
     * @param encoder a started MediaCodec encoder (from [buildEncoder] + start)
     * @param pcmFile big-endian interleaved 16-bit PCM, as DataOutputStream writes it; this fn closes its stream before returning
     * @param onFormat called once, with the encoder's INFO_OUTPUT_FORMAT_CHANGED output
     *  MediaFormat; must return the track index that [writeSample] routes to
     * @param writeSample receives the audio track index, a ByteBuffer owned by [encoder]'s
     *  output-buffer pool, and the BufferInfo describing (offset, size) + PTS_us
     * @throws IOException if [pcmFile] can't be read
     * @throws IllegalStateException if the encoder produces no output format, or reports a second
     *  INFO_OUTPUT_FORMAT_CHANGED (single-output contract)
     */
    @Throws(IOException::class)
    fun encode(
        encoder: MediaCodec,
        pcmFile: File,
        sampleRate: Int,
        channels: Int,
        onFormat: (MediaFormat) -> Int,
        writeSample: (Int, ByteBuffer, MediaCodec.BufferInfo) -> Unit,
    ) {
        val input = DataInputStream(BufferedInputStream(FileInputStream(pcmFile)))
        val info = MediaCodec.BufferInfo()
        // For example, stereo gives 2 * 2 = 4 bytes per frame.
        val bytesPerFrame = channels * 2 // 16-bit PCM, 2 bytes/sample

        var framesFed = 0L
        var inputDone = false
        var audioTrack = -1
        var started = false

        try {
            while (true) {
                // feed PCM input
                if (!inputDone) {
                    val inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buf = encoder.getInputBuffer(inIndex)!!
                        buf.clear()
                        buf.order(ByteOrder.LITTLE_ENDIAN) // PCM samples are little-endian
                        // Fill only whole frames that fit the buffer's real capacity.
                        val maxFrames = buf.capacity() / bytesPerFrame
                        var f = 0
                        var eof = false
                        // If EOF hits mid-frame, f is not incremented, so that partial frame falls
                        // outside f * bytesPerFrame and is not queued.
                        while (f < maxFrames) {
                            for (c in 0 until channels) {
                                try {
                                    buf.putShort(input.readShort())
                                } catch (_: EOFException) {
                                    eof = true
                                    break
                                }
                            }
                            if (eof) break
                            f++
                        }
                        // PTS comes from the frames fed before this buffer, so timestamps continue
                        // across buffers; the EOS buffer gets the time just past the last frame.
                        val ptsUs = PcmCaptureTimeline.ptsUs(framesFed, sampleRate)
                        // No whole frame was left. Queue an empty EOS buffer; no further input is
                        // dequeued after this.
                        if (f == 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            encoder.queueInputBuffer(inIndex, 0, f * bytesPerFrame, ptsUs, 0)
                            framesFed += f
                        }
                    }
                }

                // Output is drained on every pass, even while input is still being fed, so a full
                // output queue cannot stall the input side.
                val outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        check(!started) { "encoder format changed twice" } // single-output contract
                        val outFormat = encoder.outputFormat
                        // onFormat runs before any writeSample, so the caller can set up its track
                        // first.
                        audioTrack = onFormat(outFormat)
                        started = true
                    }
                    outIndex >= 0 -> {
                        val outBuf = encoder.getOutputBuffer(outIndex)!!
                        // Codec config data arrives via the format change; don't forward it as
                        // an audio sample.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            info.size = 0
                        }
                        // Output arriving before the format change is dropped, because audioTrack
                        // is still -1 then.
                        if (info.size > 0 && started) {
                            // Restrict the buffer to BufferInfo's (offset, size) window.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            writeSample(audioTrack, outBuf, info)
                        }
                        // The buffer goes back to the codec only after writeSample returns; the
                        // callback must not keep outBuf.
                        encoder.releaseOutputBuffer(outIndex, false)
                        // The loop ends only on the output EOS flag, not when input runs out.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                    // INFO_TRY_AGAIN / other — loop
                }
            }
        } finally {
            // A close failure is swallowed so it cannot mask an exception thrown from the loop.
            runCatching { input.close() }
        }
        // Reached only after output EOS; an encoder that never reported a format fails here.
        check(started) { "AAC encoder produced no output format" }
    }
}
