package dev.timefield.app.camera

import android.app.Application
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.audio.SynthPcmCaptureBus
import dev.timefield.app.capture.RecordedVideoWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/**
 * The synth recordings' file side: the capture bus's timeline, the AAC encoding and the post-stop
 * mux. The AAC encoder here passes PCM through, so the encoded bytes are the PCM fed to it.
 * Robolectric's muxer cannot write to a MediaStore descriptor, so the gallery writer is run with a
 * mux that writes the descriptor itself.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingWritersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun passThroughAac() = ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) },
    )

    @After fun clearCodecs() = ShadowMediaCodec.clearCodecs()

    /** Two 256-frame stereo blocks of full-scale 0.5, the second 100 ms after the capture began. */
    private fun synthCapture(): SynthPcmCaptureBus.Capture {
        val bus = SynthPcmCaptureBus()
        check(bus.begin(app.cacheDir))
        val block = FloatArray(512) { 0.5f }
        bus.feed(block, block.size, 8_000)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        bus.feed(block, block.size, 8_000)
        bus.freeze()
        return bus.end()!!
    }

    /** The encoder's input: 16-bit little-endian, 800 frames = 256 fed, 288 silent, 256 fed. */
    private fun expectedPcm(): ByteArray {
        val pcm = ByteBuffer.allocate(800 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(256 * 2) { pcm.putShort(16383) }
        repeat(288 * 2) { pcm.putShort(0) }
        repeat(256 * 2) { pcm.putShort(16383) }
        return pcm.array()
    }

    @Test fun synthCaptureIsEncodedOnItsClock() {
        val capture = synthCapture()
        assertEquals(800L, capture.frameCount)
        val encoder = AacPcmEncoder.buildEncoder(capture.sampleRate, capture.channelCount).apply { start() }
        val stamps = mutableListOf<Long>()
        val encoded = ByteArrayOutputStream()
        AacPcmEncoder.encode(
            encoder, capture.pcmFile, capture.sampleRate, capture.channelCount,
            onFormat = { 7 },
            writeSample = { track, data, info: MediaCodec.BufferInfo ->
                assertEquals(7, track)
                stamps += info.presentationTimeUs
                encoded.write(ByteArray(data.remaining()).also { data.get(it) })
            },
        )
        encoder.release()
        // 1024-byte buffers hold 256 stereo frames, 32 ms at 8 kHz; the fourth holds the last 32.
        assertEquals(listOf(0L, 32_000L, 64_000L, 96_000L), stamps)
        assertArrayEquals(expectedPcm(), encoded.toByteArray())
    }

    @Test fun synthVideoTakeIsMuxedWithTheCapturedAudio() {
        val capture = synthCapture()
        val temp = File(app.cacheDir, "silent.mp4")
        val video = ByteArray(300) { it.toByte() }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(temp.absolutePath), MediaFormat.createVideoFormat("video/avc", 64, 48), video,
        )
        val out = File(app.cacheDir, "take.mp4")
        VideoAudioMuxer.mux(temp, capture, out.absolutePath)
        // The audio goes in while it is encoded, the video samples are copied after it.
        assertArrayEquals(expectedPcm() + video, out.readBytes())
    }

    @Test fun videoWriterPublishesWhatTheMuxWroteAndDropsAFailedTake() {
        val writer = RecordedVideoWriter(app)
        val uri = Uri.parse(writer.writeMuxed(
            "take.mp4",
            muxToFd = { fd -> FileOutputStream(fd).write(byteArrayOf(1, 2, 3)) },
            muxToPath = { error("API 29+ writes through a descriptor") },
        ))
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        app.contentResolver.query(uri, arrayOf(MediaStore.Video.Media.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(0, it.getInt(0))
        }
        val failed = runCatching {
            writer.writeMuxed("broken.mp4", muxToFd = { throw IOException("mux") }, muxToPath = {})
        }
        assertTrue(failed.exceptionOrNull() is IOException)
        val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        app.contentResolver.query(videos, arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!.use {
            assertEquals(1, it.count)
        }
    }
}
