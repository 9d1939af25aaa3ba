/*
 * Tests live sonification of camera frames without a camera. A synthetic YUV frame with one white
 * column goes through LiveSonifyAnalyzer, which samples 128 bins along the scan line onto a
 * ScoreTapeRing, flips them when MirrorState says so, and ignores frames while the scan is not
 * running. A second test follows LiveSonifyController as it installs and removes the analyzer on
 * CameraX ImageAnalysis use cases, reading the installed analyzer by reflection. The fake scan's
 * snapshot flow is mutable so that a test can change the scan status mid-run.
 */
package dev.timefield.app.camera

import android.content.Context
import android.graphics.Rect
import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.audio.SonificationController
import dev.timefield.app.audio.dsp.LiveColumnSource
import dev.timefield.app.engine.ScanCommand
import dev.timefield.app.engine.ScanController
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.sonify.LiveColumnSampler
import dev.timefield.app.sonify.ScoreTapeRing
import dev.timefield.app.ui.SoundSettings
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LiveSonifyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sonification = SonificationController(context)

    /**
     * Each test builds its own SonificationController, which is released here after the test.
     */
    @After fun release() = sonification.release()

    /** A running scan along a horizontal line through the middle of the view. */
    private val scan = object : ScanController {
        // Starts as RUNNING; the first test later copies it with IDLE to stop sampling.
        override val snapshots = MutableStateFlow(
            UiSnapshot(
                ScanStatus.RUNNING, 0f, ScanLine(Vec2(0.5f, 0.5f), Vec2(1f, 0f)), listOf(0f),
                ScanMode.CLASSIC, SourceMode.MIRRORED,
            ),
        )
        override fun submit(command: ScanCommand) = Unit
    }

    /** A 32x32 YUV_420_888 frame, black except for a white column over x in [8, 16). */
    private class Frame : ImageProxy {
        /**
         * Set by close(); the tests check that the analyzer closes each frame it is given,
         * including while idle.
         */
        var closed = false
        /**
         * Byte -1 is luma 255, so every row is white at x 8 to 15 and black elsewhere.
         */
        private val y = ByteArray(32 * 32) { if (it % 32 in 8 until 16) -1 else 0 }
        /**
         * Chroma 128 is neutral, so the frame has no colour; one 16x16 array serves both 4:2:0
         * chroma planes.
         */
        private val uv = ByteArray(16 * 16) { 128.toByte() }
        private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, 32, 32)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 32
        override fun getHeight() = 32
        /**
         * Luma rows are 32 bytes apart and chroma rows 16, with one byte per pixel in every plane.
         */
        override fun getPlanes() = arrayOf(plane(y, 32), plane(uv, 16), plane(uv, 16))
        override fun getImage() = null
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }

    /** Bins whose tape cell is bright, in pitch order. */
    private fun loudRows(tape: ScoreTapeRing, column: Int): List<Int> =
        tape.toScoreGrid().cells[column].withIndex().filter { it.value.r > 0.9f }.map { it.index }

    @Test fun brightColumnIsSampledOntoTheTapeAndMirroredForTheFrontCamera() {
        // The 128 rows match the sampler's 128 bins, and each analyzed running frame appends one
        // column.
        val tape = ScoreTapeRing(rows = 128, capacity = 8)
        val mirror = MirrorState()
        val source = LiveColumnSource(FloatArray(128) { 220f }, 48_000)
        val analyzer = LiveSonifyAnalyzer(scan, mirror, LiveColumnSampler(n = 128), source, tape)
        val frame = Frame()
        analyzer.analyze(frame)
        assertTrue(frame.closed)
        // Bin i reads x = i/127 along the line: bins 32..63 fall on the white column.
        assertEquals((32..63).toList(), loudRows(tape, 0))
        assertTrue(tape.toScoreGrid().cells[0].all { it.inBounds })
        mirror.mirrored = true
        analyzer.analyze(Frame())
        // When mirrored, bin i reads x = 1 - i/127, so the white column lands on bins 64..95 of
        // the next column.
        assertEquals((64..95).toList(), loudRows(tape, 1))
        // While the scan is not running, frames are closed and nothing is appended.
        scan.snapshots.value = scan.snapshots.value.copy(status = ScanStatus.IDLE)
        val idle = Frame()
        analyzer.analyze(idle)
        assertTrue(idle.closed)
        // The two running frames gave two columns; the idle frame added none.
        assertEquals(2, tape.size)
    }

    /** The analyzer CameraX would call on [analysis]'s frames, or null when none is set. */
    private fun installedAnalyzer(analysis: ImageAnalysis): ImageAnalysis.Analyzer? =
        ReflectionHelpers.getField<ImageAnalysis.Analyzer?>(analysis, "mSubscribedAnalyzer")

    @Test fun liveRunFillsTheTapeUntilTheAnalysisIsUnbound() {
        val controller = LiveSonifyController(scan, MirrorState(), sonification)
        val analysis = ImageAnalysisFactory.build()
        // The direct executor runs each analysis on the calling thread.
        controller.onAnalysisBound(analysis, Executor { it.run() })
        // Binding alone installs no analyzer; a live run must also be started.
        assertNull(installedAnalyzer(analysis))
        controller.startLive(SoundSettings())
        val analyzer = installedAnalyzer(analysis)
        assertNotNull(analyzer)
        repeat(3) { analyzer!!.analyze(Frame()) }
        // While the run is active, the flow still reports no tape.
        assertFalse(controller.hasTapeFlow.value)
        controller.stopLive()
        // The flow follows the tape when the run stops; the analyzer is gone with the run.
        assertTrue(controller.hasTapeFlow.value)
        assertTrue(controller.hasTape())
        assertNull(installedAnalyzer(analysis))
        // Clearing the tape also resets the flow.
        controller.resetTape()
        assertFalse(controller.hasTapeFlow.value)

        // A rebind puts the running analyzer back on the new use case; unbinding takes it off.
        controller.startLive(SoundSettings())
        val rebound = ImageAnalysisFactory.build()
        controller.onAnalysisBound(rebound, Executor { it.run() })
        assertNotNull(installedAnalyzer(rebound))
        controller.onAnalysisReleased()
        assertNull(installedAnalyzer(rebound))
        // No frame reached this second run, so stopping it leaves no tape.
        controller.stopLive()
        assertFalse(controller.hasTape())
    }
}
