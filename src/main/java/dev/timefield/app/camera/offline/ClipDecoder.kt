package dev.timefield.app.camera.offline

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import dev.timefield.app.engine.slits.FrameProvider
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Decodes a recorded clip into packed ARGB frames for the Slits engine.
 *
 * The clip's first video track is decoded with [MediaExtractor] and a ByteBuffer-mode [MediaCodec]
 * decoder, strictly in order. A read behind the decoder's position reopens the clip and decodes
 * forward from the first frame again, so forward reads cost one decode per frame.
 *
 * [crop] is stripped from every frame: [width]/[height] are the decoded size less the insets.
 * Failures to open or decode the clip are [ClipDecodeException]s.
 */
class ClipDecoder(
    private val context: Context,
    private val uri: Uri,
    private val crop: CropInsets = CropInsets.NONE,
) : FrameProvider, Closeable {

    private var extractor: MediaExtractor = openExtractor()
    private val trackIndex: Int
    private val trackFormat: MediaFormat
    private val decodedWidth: Int
    private val decodedHeight: Int
    private val matrix: YuvMatrix
    private val codec: MediaCodec

    override val width: Int
    override val height: Int
    override val frameCount: Int

    private val info = MediaCodec.BufferInfo()

    /** Output buffer layout, known from the decoder's first INFO_OUTPUT_FORMAT_CHANGED. */
    private var layout: Layout? = null
    private var scratch = ByteArray(0)

    /** Index of the frame the decoder hands out next. */
    private var nextFrame = 0
    private var inputDone = false
    private var outputDone = false

    init {
        try {
            trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw ClipDecodeException(ClipDecodeException.Reason.NO_VIDEO_TRACK)
            extractor.selectTrack(trackIndex)
            trackFormat = extractor.getTrackFormat(trackIndex)
            decodedWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
            decodedHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
            require(crop.left + crop.right < decodedWidth && crop.top + crop.bottom < decodedHeight) {
                "cropInsets $crop exceed frame ${decodedWidth}x$decodedHeight"
            }
            width = decodedWidth - crop.left - crop.right
            height = decodedHeight - crop.top - crop.bottom
            matrix = YuvMatrix.forFormat(trackFormat)
            frameCount = countSamples()
            codec = startDecoder()
        } catch (t: Throwable) {
            extractor.release()
            throw t
        }
    }

    /** Reading forward needs no seek; a target behind the decoder reopens the clip from the start. */
    override fun seek(index: Int) {
        if (index < nextFrame) rewind()
    }

    override fun frameAt(index: Int): IntArray {
        require(index in 0 until frameCount) { "frame $index out of 0..${frameCount - 1}" }
        seek(index)
        // Frames before the wanted one are decoded and dropped unconverted.
        while (true) {
            val out = nextOutput()
            try {
                if (nextFrame == index) return convert(codec.getOutputBuffer(out)!!)
            } finally {
                codec.releaseOutputBuffer(out, false)
                nextFrame++
            }
        }
    }

    override fun close() {
        codec.stop()
        codec.release()
        extractor.release()
    }

    private fun openExtractor(): MediaExtractor {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(context, uri, null)
        } catch (e: IOException) {
            ex.release()
            throw ClipDecodeException(ClipDecodeException.Reason.UNREADABLE, e)
        }
        return ex
    }

    /**
     * Counts the track's samples (one per frame) on a second extractor, so the decoding one stays at
     * the start.
     */
    private fun countSamples(): Int {
        val ex = openExtractor()
        try {
            ex.selectTrack(trackIndex)
            val max = if (trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                decodedWidth * decodedHeight * 3 / 2
            }
            val buf = ByteBuffer.allocateDirect(max)
            var n = 0
            while (ex.readSampleData(buf, 0) >= 0) {
                n++
                buf.clear()
                ex.advance()
            }
            return n
        } finally {
            ex.release()
        }
    }

    /** Creates, configures and starts the decoder for flexible YUV 4:2:0 output in ByteBuffers. */
    private fun startDecoder(): MediaCodec {
        val mime = trackFormat.getString(MediaFormat.KEY_MIME)!!
        val dec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: IOException) {
            throw ClipDecodeException(ClipDecodeException.Reason.UNSUPPORTED_FORMAT, e)
        } catch (e: IllegalArgumentException) {
            throw ClipDecodeException(ClipDecodeException.Reason.UNSUPPORTED_FORMAT, e)
        }
        try {
            val format = extractor.getTrackFormat(trackIndex)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            dec.configure(format, null, null, 0)
            dec.start()
        } catch (e: RuntimeException) {
            dec.release()
            throw ClipDecodeException(ClipDecodeException.Reason.UNSUPPORTED_FORMAT, e)
        }
        return dec
    }

    /** Back to frame 0: a fresh extractor and a flushed decoder. */
    private fun rewind() {
        extractor.release()
        extractor = openExtractor()
        extractor.selectTrack(trackIndex)
        codec.flush()
        nextFrame = 0
        inputDone = false
        outputDone = false
    }

    /** Feeds samples until the decoder hands out a frame; returns its output buffer index. */
    private fun nextOutput(): Int {
        while (true) {
            // The stream ended before the frame that was asked for.
            if (outputDone) throw ClipDecodeException(ClipDecodeException.Reason.DECODE_FAILED)
            if (!inputDone) feedInput()
            val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> layout = Layout.of(codec.outputFormat, decodedWidth, decodedHeight)
                out >= 0 -> {
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // The end-of-stream buffer may carry the last frame or nothing.
                    if (info.size > 0) return out
                    codec.releaseOutputBuffer(out, false)
                }
            }
        }
    }

    private fun feedInput() {
        val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inIndex < 0) return
        val buf = codec.getInputBuffer(inIndex)!!
        val size = extractor.readSampleData(buf, 0)
        if (size < 0) {
            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
        } else {
            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
    }

    /** The visible, cropped part of one decoded YUV 4:2:0 frame as ARGB. */
    private fun convert(buf: ByteBuffer): IntArray {
        val l = layout ?: throw ClipDecodeException(ClipDecodeException.Reason.DECODE_FAILED)
        if (scratch.size < info.size) scratch = ByteArray(info.size)
        buf.position(info.offset)
        buf.get(scratch, 0, info.size)
        val out = IntArray(width * height)
        for (y in 0 until height) {
            val sy = l.top + crop.top + y
            val yRow = sy * l.stride
            val uvRow = (sy / 2) * l.uvRowStride
            for (x in 0 until width) {
                val sx = l.left + crop.left + x
                val uv = uvRow + (sx / 2) * l.uvPixelStride
                out[y * width + x] = matrix.argb(
                    scratch[yRow + sx].toInt() and 0xFF,
                    scratch[l.uOffset + uv].toInt() and 0xFF,
                    scratch[l.vOffset + uv].toInt() and 0xFF,
                )
            }
        }
        return out
    }

    /** Where the planes of a decoder output buffer lie, from the decoder's output format. */
    private class Layout(
        val stride: Int,
        val uOffset: Int,
        val vOffset: Int,
        val uvRowStride: Int,
        val uvPixelStride: Int,
        val left: Int,
        val top: Int,
    ) {
        companion object {
            fun of(format: MediaFormat, width: Int, height: Int): Layout {
                fun int(key: String, default: Int) = if (format.containsKey(key)) format.getInteger(key) else default
                val stride = int(MediaFormat.KEY_STRIDE, width)
                val sliceHeight = int(MediaFormat.KEY_SLICE_HEIGHT, height)
                val chroma = stride * sliceHeight
                val left = int("crop-left", 0)
                val top = int("crop-top", 0)
                return when (int(MediaFormat.KEY_COLOR_FORMAT, 0)) {
                    // I420: a full U plane, then a full V plane, each half the stride.
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar ->
                        Layout(stride, chroma, chroma + (stride / 2) * (sliceHeight / 2), stride / 2, 1, left, top)
                    // NV12: one plane of interleaved U/V pairs.
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar ->
                        Layout(stride, chroma, chroma + 1, stride, 2, left, top)
                    else -> throw ClipDecodeException(ClipDecodeException.Reason.UNSUPPORTED_FORMAT)
                }
            }
        }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L

        /** A pixel counts as black when no channel is above this level. */
        private const val BLACK_LEVEL = 24

        /**
         * The black bars around [frame]'s picture: the count of all-black rows at the top and
         * bottom and all-black columns at the left and right. An all-black frame gives insets as
         * large as the frame.
         */
        fun detectLetterbox(frame: IntArray, width: Int, height: Int): CropInsets {
            fun black(argb: Int) =
                (argb shr 16 and 0xFF) <= BLACK_LEVEL && (argb shr 8 and 0xFF) <= BLACK_LEVEL && (argb and 0xFF) <= BLACK_LEVEL
            fun blackRow(y: Int) = (0 until width).all { black(frame[y * width + it]) }
            fun blackColumn(x: Int) = (0 until height).all { black(frame[it * width + x]) }
            val top = (0 until height).firstOrNull { !blackRow(it) } ?: height
            val bottom = (height - 1 downTo 0).firstOrNull { !blackRow(it) }?.let { height - 1 - it } ?: height
            val left = (0 until width).firstOrNull { !blackColumn(it) } ?: width
            val right = (width - 1 downTo 0).firstOrNull { !blackColumn(it) }?.let { width - 1 - it } ?: width
            return CropInsets(left, top, right, bottom)
        }
    }
}
