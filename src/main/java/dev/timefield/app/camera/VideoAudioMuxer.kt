package dev.timefield.app.camera

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import dev.timefield.app.audio.SynthPcmCaptureBus
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Post-stop mux for the synth path: the silent MP4 CameraX recorded and the synth's PCM capture
 * become one MP4. The video track is copied sample by sample, unchanged; the PCM is encoded to
 * AAC by [AacPcmEncoder]. Both tracks start at the capture's time zero.
 */
object VideoAudioMuxer {

    /** Fallback read buffer when the track format names no max input size. */
    private const val DEFAULT_SAMPLE_BYTES = 1 shl 20

    /** Writes the muxed MP4 into [dest] (a writable, seekable descriptor). */
    @Throws(IOException::class)
    fun mux(video: File, capture: SynthPcmCaptureBus.Capture, dest: FileDescriptor) =
        muxInto(video, capture) { MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }

    /** Writes the muxed MP4 to the file at [path]. */
    @Throws(IOException::class)
    fun mux(video: File, capture: SynthPcmCaptureBus.Capture, path: String) =
        muxInto(video, capture) { MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }

    /**
     * MediaMuxer takes all tracks before start(): the video track is added first, the audio
     * track once the encoder reports its format (which also starts the muxer). The audio is
     * written during the encode, the video copied after it. Extractor, codec and muxer are
     * released in `finally`.
     */
    @Throws(IOException::class)
    private fun muxInto(
        video: File, capture: SynthPcmCaptureBus.Capture, buildMuxer: () -> MediaMuxer,
    ) {
        val extractor = MediaExtractor()
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(video.absolutePath)
            val videoIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IOException("no video track in $video")
            val videoFormat = extractor.getTrackFormat(videoIndex)
            extractor.selectTrack(videoIndex)

            val m = buildMuxer()
            muxer = m
            // CameraX records the rotation as a hint rather than in the frames; keep it.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                m.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
            }
            val videoTrack = m.addTrack(videoFormat)

            val enc = AacPcmEncoder.buildEncoder(capture.sampleRate, capture.channelCount)
            encoder = enc
            enc.start()
            AacPcmEncoder.encode(
                enc, capture.pcmFile, capture.sampleRate, capture.channelCount,
                onFormat = { format -> val t = m.addTrack(format); m.start(); t },
                writeSample = { track, data, info -> m.writeSampleData(track, data, info) },
            )

            val maxBytes = if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                DEFAULT_SAMPLE_BYTES
            }
            val buf = ByteBuffer.allocateDirect(maxBytes)
            val info = MediaCodec.BufferInfo()
            while (true) {
                buf.clear()
                val size = extractor.readSampleData(buf, 0)
                if (size < 0) break
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                info.set(0, size, extractor.sampleTime, flags)
                m.writeSampleData(videoTrack, buf, info)
                extractor.advance()
            }
            // stop() finalizes the container; on a throw it is skipped and only release runs.
            m.stop()
        } finally {
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }
}
