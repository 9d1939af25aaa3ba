/*
 * Drives ExportViewModel the way the export sheet does, over a 32 x 16 clip of 16 frames whose
 * gray level encodes both the frame and the column. That lets every decoded output pixel be
 * checked against the one source pixel it should come from. register installs the clip and an
 * encoder through VideoCodecStandIn. await idles the main looper until the state matches. Outputs
 * are read back through the content resolver and MediaStore. The tests cover video and still
 * outputs in both modes, preview, settings held during work, cancel and decode failures.
 */
package dev.timefield.app.ui.export

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.camera.offline.ClipDecodeException
import dev.timefield.app.camera.offline.OutputSize
import dev.timefield.app.camera.offline.SlitsExportMode
import dev.timefield.app.stubs.FdMediaMuxerShadow
import dev.timefield.app.stubs.VideoCodecStandIn
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Exports of a 32 x 16 clip of 16 frames, driven through the view model as the export sheet
 * drives it, with the stand-in codecs of [VideoCodecStandIn].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FdMediaMuxerShadow::class])
class ExportViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val clip = Uri.parse("content://clips/moving-gradient")
    private val w = 32
    private val h = 16
    private val n = 16

    /** Source frame t, column x: a gray level that names both; the gradient moves with t. */
    private fun level(t: Int, x: Int) = 40 + 12 * t + x

    /**
     * Opaque gray with the level copied into R, G and B. For example, gray(52) is 0xFF343434.
     */
    private fun gray(v: Int) = (0xFF shl 24) or (v * 0x010101)

    private fun register(onDecode: () -> Unit = {}) {
        VideoCodecStandIn.registerClip(app, clip, w, h, List(n) { t -> IntArray(w * h) { gray(level(t, it % w)) } }, onDecode)
        VideoCodecStandIn.installEncoder(w * h * 3 / 2)
    }

    /** Idles the main looper until [done] holds for the state. */
    private fun ExportViewModel.await(done: (ExportUiState) -> Boolean): ExportUiState {
        // Polls against a 30 s deadline and idles the main looper on each pass, because the view
        // model posts its results there. On timeout, check throws with the last state seen.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = state.value
            if (done(s)) return s
            check(System.currentTimeMillis() < end) { "timed out in $s" }
            Thread.sleep(5)
        }
    }

    private fun ExportViewModel.runToDone(): ExportPhase.Done {
        run()
        // Waits until the phase leaves Running. The cast fails the test if the export ended in
        // anything other than Done.
        return await { it.phase !is ExportPhase.Running }.phase as ExportPhase.Done
    }

    private fun bytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun png(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

    /** The gallery row's MIME type and pending flag. */
    private fun galleryRow(uri: Uri): Pair<String, Int> =
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) to it.getInt(1) }

    /** Luma of gray [level], or of black when null, within the codec round trip's rounding. */
    private fun assertLuma(level: Int?, actual: Int, what: String) {
        // Black is expected as luma 16, and the tolerance of 2 covers the codec's rounding.
        val want = if (level == null) 16 else VideoCodecStandIn.luma(gray(level))
        assertEquals(what, want.toDouble(), actual.toDouble(), 2.0)
    }

    /**
     * Compares the green byte (bits 8 to 15) with the level, or with 0 for black, within 3.
     */
    private fun assertGray(level: Int?, argb: Int, what: String) =
        assertEquals(what, (level ?: 0).toDouble(), (argb shr 8 and 0xFF).toDouble(), 3.0)

    @Test fun videoExportsPutEachModesPixelsInTheGallery() {
        register()
        val vm = ExportViewModel(app)
        vm.setSource(clip)
        val progress = Collections.synchronizedList(ArrayList<Float>())
        val watch = CoroutineScope(Dispatchers.Unconfined)
        // The Unconfined collector records each Running progress as it is emitted, so the list
        // keeps the whole sequence.
        watch.launch { vm.state.collect { s -> (s.phase as? ExportPhase.Running)?.let { progress += it.progress } } }

        vm.setOutputSize(OutputSize.FIT)
        val ds = vm.runToDone()
        assertEquals(ExportOutput.VIDEO, ds.output)
        assertEquals(ExportOutput.VIDEO.mimeType to 0, galleryRow(ds.uri))
        // One output frame per source column, time across; FIT centres the 16 x 16 swap in 32 x 16.
        val swapped = VideoCodecStandIn.nv12Luma(bytes(ds.uri), w, h)
        assertEquals(w, swapped.size)
        // The swap writes one frame per source column, so there are 32 frames.
        for ((k, f) in swapped.withIndex()) for (y in 0 until h) for (x in 0 until w) {
            // FIT places the 16 px wide swap at x 8 to 23, and frame k shows source column k over
            // time. For example, frame 5 at x = 10 expects level(2, 5) = 40 + 24 + 5 = 69. Every
            // other pixel is black.
            assertLuma(if (x in 8 until 24) level(x - 8, k) else null, f[y * w + x], "swap frame $k ($x,$y)")
        }
        assertEquals(1f, progress.last())
        // Progress never goes backwards: sorting the list must not change it.
        assertEquals(progress.sorted(), progress.toList())
        watch.cancel()

        // The view model is reset before the second export, which uses time offset with FILL.
        vm.reset()
        vm.setMode(SlitsExportMode.TIME_OFFSET)
        vm.setOutputSize(OutputSize.FILL)
        val to = vm.runToDone()
        // Column x runs x frames late; columns the sweep has not reached stay black.
        val offset = VideoCodecStandIn.nv12Luma(bytes(to.uri), w, h)
        // Time offset writes one frame per source frame, so there are 16.
        assertEquals(n, offset.size)
        for ((o, f) in offset.withIndex()) for (y in 0 until h) for (x in 0 until w) {
            // For example, o = 5 and x = 2 expects level(3, 2) = 40 + 36 + 2 = 78, while x = 6 in
            // the same frame is black.
            assertLuma(if (x <= o) level(o - x, x) else null, f[y * w + x], "offset frame $o ($x,$y)")
        }
    }

    @Test fun stillExportsSaveTheFirstOutputFrameAsAPng() {
        register()
        val vm = ExportViewModel(app)
        vm.setSource(clip)
        vm.setOutput(ExportOutput.STILL)
        vm.setOutputSize(OutputSize.NATIVE)
        val ds = vm.runToDone()
        assertEquals(ExportOutput.STILL, ds.output)
        assertEquals(ExportOutput.STILL.mimeType to 0, galleryRow(ds.uri))
        // The 16 x 16 swap of column 0 scaled to a 1080 long edge: 67.5 px per source frame.
        val big = png(ds.uri)
        assertEquals(1080 to 1080, big.width to big.height)
        // Adding 34, about half a band, samples the middle of each frame's band. For example, t =
        // 3 reads x = 236, and row 540 is the vertical middle.
        for (t in 0 until n) assertGray(level(t, 0), big.getPixel((t * 67.5 + 34).toInt(), 540), "swap still t=$t")

        vm.reset()
        vm.setMode(SlitsExportMode.TIME_OFFSET)
        vm.setOutputSize(OutputSize.FILL)
        val to = vm.runToDone()
        // The first time-offset frame: only column 0 has been reached.
        val first = png(to.uri)
        // FILL keeps the clip's 32 x 16 size. Every column is a single gray, so reading row 7
        // stands for the whole column.
        assertEquals(w to h, first.width to first.height)
        for (x in 0 until w) assertGray(if (x == 0) level(0, 0) else null, first.getPixel(x, 7), "offset still x=$x")
    }

    @Test fun previewRendersTheMiddleOutputFrameWithoutExporting() {
        register()
        val vm = ExportViewModel(app)
        vm.setSource(clip)
        vm.setOutputSize(OutputSize.FIT)
        vm.preview()
        val ready = vm.await { it.preview !is PreviewState.Rendering }.preview as PreviewState.Ready
        // FIT previews at the clip's own size.
        assertEquals(w to h, ready.bitmap.width to ready.bitmap.height)
        // 32 output frames: the middle one, 16, is source column 16 over time.
        for (t in 0 until n) assertGray(level(t, 16), ready.bitmap.getPixel(8 + t, 5), "preview t=$t")
        // The preview does not start an export, so the phase stays Configuring.
        assertEquals(ExportPhase.Configuring, vm.state.value.phase)
        // A settings change drops the preview.
        vm.setReverseOrder(true)
        assertEquals(PreviewState.Idle, vm.state.value.preview)
    }

    @Test fun settingsHoldWhileARenderIsInFlightAndCancelStopsTheExport() {
        // These are vars so the second render can get fresh latches, because the lambda reads the
        // variables when it runs. Decoding signals entered, then blocks on gate for up to 30 s,
        // which holds the render mid-decode.
        var entered = CountDownLatch(1)
        var gate = CountDownLatch(1)
        register { entered.countDown(); gate.await(30, TimeUnit.SECONDS) }
        val vm = ExportViewModel(app)
        vm.setSource(clip)

        vm.preview()
        // Once decoding has been entered, the preview is in flight.
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        vm.setMode(SlitsExportMode.TIME_OFFSET)
        vm.setSource(Uri.parse("content://clips/other"))
        vm.run()
        vm.state.value.let {
            // While the preview renders, the mode change, the new source and run are all ignored:
            // the mode stays DIMENSIONAL_SWAP, the source stays clip, the phase stays Configuring,
            // and neither run nor preview is offered.
            assertEquals(listOf(SlitsExportMode.DIMENSIONAL_SWAP, clip, ExportPhase.Configuring), listOf(it.mode, it.source, it.phase))
            assertFalse(it.canRun || it.canPreview)
        }
        // Releasing the gate lets the held preview finish.
        gate.countDown()
        vm.await { it.preview is PreviewState.Ready }

        entered = CountDownLatch(1)
        gate = CountDownLatch(1)
        vm.run()
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        // During the run, reset, setOutput and preview are ignored: the phase stays Running, the
        // output stays VIDEO and the earlier preview is kept.
        vm.reset()
        vm.setOutput(ExportOutput.STILL)
        vm.preview()
        vm.state.value.let {
            assertTrue(it.phase is ExportPhase.Running)
            assertEquals(ExportOutput.VIDEO, it.output)
            assertTrue(it.preview is PreviewState.Ready)
        }
        vm.cancel()
        // Cancel switches to Cancelling at once. After the gate opens, the view model settles back
        // in Configuring.
        assertEquals(ExportPhase.Cancelling, vm.state.value.phase)
        gate.countDown()
        vm.await { it.phase == ExportPhase.Configuring }
        // Nothing half-written is left in the gallery.
        val rows = app.contentResolver.query(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf("timefield-slits-%"), null,
        )!!.use { it.count }
        // The LIKE pattern counts gallery videos whose display name starts with timefield-slits-.
        // Zero means the cancelled export left no row behind.
        assertEquals(0, rows)
    }

    @Test fun clipsThatCannotBeReadEndInFailedWithTheirReason() {
        val vm = ExportViewModel(app)
        vm.setSource(Uri.parse("content://clips/not-a-video"))
        vm.run()
        assertEquals(
            ExportPhase.Failed(ClipDecodeException.Reason.NO_VIDEO_TRACK.userMessage),
            vm.await { it.phase !is ExportPhase.Running }.phase,
        )
        // An all-black first frame leaves auto-crop no picture to keep.
        val dark = Uri.parse("content://clips/dark")
        // Four frames at level 0, registered without a new encoder.
        VideoCodecStandIn.registerClip(app, dark, w, h, List(4) { IntArray(w * h) { gray(0) } })
        vm.setSource(dark)
        vm.run()
        val failed = vm.await { it.phase !is ExportPhase.Running }.phase as ExportPhase.Failed
        assertTrue(failed.message, failed.message.startsWith("Could not read this clip's letterbox"))
        // After a failure, run is offered again, so the user can retry with another clip.
        assertTrue(vm.state.value.canRun)
    }
}
