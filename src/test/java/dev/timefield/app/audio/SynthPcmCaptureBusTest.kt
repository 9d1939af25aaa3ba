/*
 * Robolectric tests of SynthPcmCaptureBus, which turns float stereo blocks fed between begin and
 * end into a 16-bit PCM file in the cache directory. Timing is driven through ShadowSystemClock.
 * The file is read back with DataInputStream, which reads big-endian.
 */
package dev.timefield.app.audio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.DataInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SynthPcmCaptureBusTest {
    private val cacheDir = ApplicationProvider.getApplicationContext<Context>().cacheDir
    /**
     * 512 interleaved stereo frames, with left at 0.5 and right at -2, so the right channel
     * exercises the clamp.
     */
    private val block = FloatArray(512 * 2) { if (it % 2 == 0) 0.5f else -2f }

    @Test
    fun gapsOnTheClockArePaddedWithSilenceAndFrozenBlocksAreDropped() {
        val bus = SynthPcmCaptureBus()
        assertTrue(bus.begin(cacheDir))
        bus.feed(block, block.size, 48_000)
        // One second later the next block lands so that it ends on the clock: 48000 frames in all.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        bus.feed(block, block.size, 48_000)
        bus.freeze()
        bus.feed(block, block.size, 48_000)
        val capture = bus.end()!!
        // 512 frames from the first block, 46976 padded silent frames and 512 from the second make
        // 48000; the block fed after freeze adds none.
        assertEquals(48_000L, capture.frameCount)
        assertEquals(48_000, capture.sampleRate)
        assertEquals(2, capture.channelCount)
        assertEquals(48_000L * 4, capture.pcmFile.length())
        DataInputStream(capture.pcmFile.inputStream().buffered()).use { pcm ->
            // Big-endian 16-bit, clamped: 0.5 -> 16383, -2 -> -32767.
            assertEquals(16383, pcm.readShort().toInt())
            assertEquals(-32767, pcm.readShort().toInt())
            // Skips the remaining 511 frames of the first block and 1000 padded frames, landing
            // inside the silent gap.
            pcm.skipBytes((511 + 1000) * 4)
            assertEquals(0, pcm.readShort().toInt())
        }
        // end hands the capture over once; a second end with no new begin gives null.
        assertNull(bus.end())
    }

    @Test
    fun aCaptureWithoutBlocksOrDiscardedLeavesNoFile() {
        val bus = SynthPcmCaptureBus()
        assertTrue(bus.begin(cacheDir))
        assertNull(bus.end())
        assertTrue(bus.begin(cacheDir))
        bus.feed(block, block.size, 48_000)
        // discard after a feed also makes the following end return null and leaves no .pcm file
        // behind.
        bus.discard()
        assertNull(bus.end())
        assertFalse(cacheDir.listFiles()!!.any { it.name.endsWith(".pcm") })
    }
}
