// STAND-IN, test side only (not app code): the device's H.264 video decoder and encoder, and a
// MediaMuxer writing to a file descriptor. Robolectric has neither; the offline export
// (ClipDecoder, OfflineVideoEncoder, SlitsExporter) runs its real MediaCodec loops against these.
package dev.timefield.app.stubs

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Configures Robolectric's ShadowMediaExtractor and ShadowMediaCodec so that a clip's samples are
 * raw frames and the codecs pass frames through:
 *
 * - [registerClip] makes a "recorded clip": a `video/avc` track whose samples are raw I420 frames,
 *   one frame per sample (the track's max-input-size is one frame), and a decoder that hands each
 *   sample out as its decoded frame, reporting the planar YUV 4:2:0 layout in its output format as
 *   a device decoder reports its layout.
 * - [installEncoder] makes the `video/avc` encoder hand each NV12 input frame out as its encoded
 *   sample, so the file the muxer writes is the frames one after another ([nv12Luma] reads it).
 *
 * ShadowMediaMuxer writes only to paths; tests whose muxer opens a MediaStore file descriptor name
 * [FdMediaMuxerShadow] in `@Config(shadows = [...])`.
 */
object VideoCodecStandIn {
    const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC

    /**
     * Registers [frames] (packed ARGB, [width] x [height], even sizes) as the clip at [uri].
     * [onDecode] runs before the decoder hands out each frame.
     */
    fun registerClip(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int,
        frames: List<IntArray>,
        onDecode: () -> Unit = {},
    ) {
        val frameBytes = width * height * 3 / 2
        val decoder = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(`in`: ByteBuffer, out: ByteBuffer) {
                onDecode()
                out.put(`in`)
            }

            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            }
        }
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, decoder))
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes)
        }
        val data = ByteArray(frameBytes * frames.size)
        frames.forEachIndexed { i, f -> toI420(f, width, height, data, i * frameBytes) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, data)
    }

    /** The encoder, passing NV12 frames of up to [maxFrameBytes] through. */
    fun installEncoder(maxFrameBytes: Int) {
        ShadowMediaCodec.addEncoder(
            MIME,
            ShadowMediaCodec.CodecConfig(maxFrameBytes, maxFrameBytes) { `in`, out -> out.put(`in`) },
        )
    }

    /** BT.601 limited-range luma of an ARGB pixel, as the app's encoder computes it. */
    fun luma(argb: Int): Int {
        val r = argb shr 16 and 0xFF
        val g = argb shr 8 and 0xFF
        val b = argb and 0xFF
        return ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
    }

    /** The luma planes of the NV12 frames in [bytes], one IntArray of `width * height` per frame. */
    fun nv12Luma(bytes: ByteArray, width: Int, height: Int): List<IntArray> {
        val frameBytes = width * height * 3 / 2
        return (0 until bytes.size / frameBytes).map { f ->
            IntArray(width * height) { bytes[f * frameBytes + it].toInt() and 0xFF }
        }
    }

    private fun toI420(argb: IntArray, width: Int, height: Int, out: ByteArray, at: Int) {
        val uAt = at + width * height
        val vAt = uAt + width * height / 4
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = argb[y * width + x]
                out[at + y * width + x] = luma(p).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val r = p shr 16 and 0xFF
                    val g = p shr 8 and 0xFF
                    val b = p and 0xFF
                    val i = (y / 2) * (width / 2) + x / 2
                    out[uAt + i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out[vAt + i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }
}

/**
 * MediaMuxer on a file descriptor: each sample's bytes are written to the descriptor one after
 * another (no MP4 structure). The descriptor stays with whoever opened it.
 */
@Implements(MediaMuxer::class)
class FdMediaMuxerShadow {
    companion object {
        private val streams = ConcurrentHashMap<Long, FileOutputStream>()
        private val tracks = ConcurrentHashMap<Long, AtomicInteger>()
        private val nextKey = AtomicLong(1)

        @JvmStatic
        @Implementation
        fun nativeSetup(fd: FileDescriptor, format: Int): Long {
            val key = nextKey.getAndIncrement()
            streams[key] = FileOutputStream(fd)
            tracks[key] = AtomicInteger()
            return key
        }

        @JvmStatic
        @Implementation
        fun nativeAddTrack(nativeObject: Long, keys: Array<String>, values: Array<Any>): Int =
            tracks.getValue(nativeObject).getAndIncrement()

        @JvmStatic
        @Implementation
        fun nativeWriteSampleData(
            nativeObject: Long,
            trackIndex: Int,
            byteBuf: ByteBuffer,
            offset: Int,
            size: Int,
            presentationTimeUs: Long,
            flags: Int,
        ) {
            val bytes = ByteArray(size)
            byteBuf.duplicate().apply { position(offset) }.get(bytes)
            streams.getValue(nativeObject).write(bytes)
        }

        @JvmStatic
        @Implementation
        fun nativeStop(nativeObject: Long) {
            streams.remove(nativeObject)
            tracks.remove(nativeObject)
        }
    }
}
