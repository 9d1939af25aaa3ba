/*
 * Robolectric tests of SonificationController in the two roles used here: as an OfflineSonifier
 * rendering a canvas to WAV bytes, and as a SonificationPlayer streaming to an AudioTrack and an
 * optional SynthPcmCaptureBus. The canvases are 64x64 RGBA, black except for one white band of
 * rows, and the band's position sets the pitch the tests measure by zero crossings. Every
 * controller made through controller() is tracked and released after each test.
 */
package dev.timefield.app.audio

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.capture.MediaStoreSoundWriter
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.ui.SoundSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class SonificationControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val line = ScanLine.vertical(0.5f)
    /** One second of sound: the 320 score columns are spread over the 1 s scan. */
    private val settings = SoundSettings(lockToScanDuration = true)
    private val players = mutableListOf<SonificationController>()

    @After
    fun releasePlayers() = players.forEach { it.release() }

    /**
     * bus stays null for exports; only the live-play test passes one.
     */
    private fun controller(bus: SynthPcmCaptureBus? = null) =
        SonificationController(context, bus).also { players += it }

    /** A 64x64 canvas, black except for a white band over buffer rows [from, to). */
    private fun bandCanvas(from: Int, to: Int): CapturedCanvas {
        val rgba = ByteArray(64 * 64 * 4)
        // A row is 64 pixels of 4 bytes, so rows from until to span bytes from*256 until to*256;
        // for bandCanvas(8, 12) that is bytes 2048 until 3072. Each is set to -1, the byte 0xFF.
        for (i in from * 64 * 4 until to * 64 * 4) rgba[i] = -1
        return CapturedCanvas(64, 64, rgba)
    }

    /**
     * Each render uses a fresh controller, so renders in the pitch test share no state;
     * runBlocking runs the suspend renderWav on the test thread.
     */
    private fun render(canvas: CapturedCanvas, s: SoundSettings = settings): ByteArray {
        val sonifier: OfflineSonifier = controller()
        return runBlocking { sonifier.renderWav(canvas, line, ScanMode.CLASSIC, false, s, 1f) }
    }

    private fun samples(wav: ByteArray): ShortArray {
        // Skips the 44-byte canonical WAV header; the rest is little-endian 16-bit samples
        // interleaved left, right.
        val out = ShortArray((wav.size - 44) / 2)
        ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    /** Pitch of the mono mix by zero crossings over the middle half of the clip. */
    private fun dominantHz(wav: ByteArray, rate: Int): Float {
        val s = samples(wav)
        val frames = s.size / 2
        var crossings = 0
        // Short plus Short is an Int in Kotlin, so the mono sum of two full-scale samples cannot
        // overflow.
        var prev = s[frames / 4 * 2] + s[frames / 4 * 2 + 1]
        for (f in frames / 4 + 1 until frames * 3 / 4) {
            val m = s[f * 2] + s[f * 2 + 1]
            if ((prev < 0) != (m < 0)) crossings++
            prev = m
        }
        // Two crossings make one cycle, counted over (frames/2)/rate seconds; with 48000 frames at
        // 48000 Hz the window is 0.5 s, so 100 crossings read as 100 Hz.
        return crossings / 2f / ((frames / 2).toFloat() / rate)
    }

    @Test
    fun exportRendersAudibleWavWhosePitchFollowsTheBand() {
        val wav = render(bandCanvas(8, 12))
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(wav.size - 8, h.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // Canonical RIFF offsets: 20 format (1 is integer PCM), 22 channels, 24 sample rate, 28
        // byte rate = 48000 * 2 channels * 2 bytes, 34 bits per sample.
        assertEquals(1, h.getShort(20).toInt())
        assertEquals(2, h.getShort(22).toInt())
        val rate = h.getInt(24)
        assertEquals(48_000, rate)
        assertEquals(rate * 4, h.getInt(28))
        assertEquals(16, h.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        // 320 columns over the 1 s scan: exactly one second of stereo frames.
        assertEquals(rate * 4, h.getInt(40))
        // 44 header bytes plus 192000 data bytes, so nothing trails the data chunk.
        assertEquals(44 + rate * 4, wav.size)
        // The band must be audible: at least one sample above 1000 of 32767 in magnitude.
        assertTrue(samples(wav).maxOf { kotlin.math.abs(it.toInt()) } > 1000)

        // Row 0 of the canvas is the low end of the pitch axis; reversing the axis swaps the ends.
        val low = dominantHz(wav, rate)
        val high = dominantHz(render(bandCanvas(52, 56)), rate)
        val reversed = dominantHz(render(bandCanvas(52, 56), settings.copy(reversePitchAxis = true)), rate)
        // The ranges are wide bands rather than exact pitches, since zero crossings of a mixed
        // signal only approximate pitch.
        assertTrue("low band $low Hz", low in 60f..200f)
        assertTrue("high band $high Hz", high in 1200f..3000f)
        assertTrue("reversed high band $reversed Hz", reversed in 60f..200f)
    }

    @Test
    fun exportsKeepNoEffectStateFromEachOther() {
        // Delay and reverb both leave tails, so byte-identical output from two renders on one
        // controller shows the second starts from cleared effect state.
        val wet = settings.copy(delayEnabled = true, reverbEnabled = true)
        val sonifier: OfflineSonifier = controller()
        val (first, second) = runBlocking {
            List(2) { sonifier.renderWav(bandCanvas(8, 12), line, ScanMode.CLASSIC, false, wet, 1f) }
        }
        assertArrayEquals(first, second)
    }

    @Test
    fun exportedWavIsWrittenToTheMusicCollection() {
        val wav = render(bandCanvas(20, 30))
        // write returns a Result carrying a URI string; getOrThrow fails the test on an error.
        val uri = Uri.parse(runBlocking { MediaStoreSoundWriter(context).write(wav, "band.wav") }.getOrThrow())
        val back = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(wav, back)
        context.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("band.wav", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)))
            // IS_PENDING 0 means the writer finished publishing the item.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PENDING)))
        }
    }

    private fun await(done: () -> Boolean) {
        // Polls every 2 ms for up to 20 s and returns quietly on timeout, so callers assert the
        // state afterwards.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(2)
    }

    @Test
    fun livePlayStreamsToTheTrackAndCaptureBusUntilItEndsOrStops() {
        val written = AtomicLong()
        // Counts every byte handed to the shadow track; the count is cumulative across both plays.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size.toLong()) }
        val bus = SynthPcmCaptureBus()
        assertTrue(bus.begin(context.cacheDir))
        val player: SonificationPlayer = controller(bus)
        assertEquals(PlaybackState.IDLE, player.state.value)

        // A one-second scan plays through on its own and ends STOPPED with every grid frame
        // written as stereo float, and captured as stereo 16-bit PCM.
        player.play(bandCanvas(8, 12), line, ScanMode.CLASSIC, false, settings, 1f)
        assertEquals(PlaybackState.PLAYING, player.state.value)
        await { player.state.value == PlaybackState.STOPPED }
        assertEquals(PlaybackState.STOPPED, player.state.value)
        // 48000 frames * 2 channels * 4-byte floats = 384000 bytes.
        assertEquals(48_000L * 8, written.get())
        val capture = bus.end()!!
        assertEquals(48_000L, capture.frameCount)
        // The capture is 48000 frames * 2 channels * 2 bytes = 192000 bytes.
        assertEquals(48_000L * 4, capture.pcmFile.length())

        // A 25 s score keeps playing until stopped; nothing is written after stop returns.
        player.play(bandCanvas(8, 12), line, ScanMode.CLASSIC, false, SoundSettings(), 0f)
        assertEquals(PlaybackState.PLAYING, player.state.value)
        // Waits for 12000 frames (a quarter second) beyond the first play's total, so the second
        // play is known to be streaming before stop.
        await { written.get() >= 48_000L * 8 + 12_000L * 8 }
        player.stop()
        assertEquals(PlaybackState.STOPPED, player.state.value)
        val atStop = written.get()
        // The 50 ms pause gives any write still under way time to reach the count.
        Thread.sleep(50)
        assertEquals(atStop, written.get())
    }
}
