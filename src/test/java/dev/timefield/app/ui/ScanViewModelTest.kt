/*
 * Builds ScanViewModel through its factory with a real ScanSession, a real preset store and real
 * MediaStore writers, and stands in for capture, recording and engine sinks with test objects.
 * Tests drive time by calling session.onFrame and idling the main looper, so state flows update
 * between steps. Capture requests queue in pendingCaptures until a test answers them, which lets a
 * test control the order of asynchronous results, including late ones. setUp must register the
 * provider, build the view model, start a uiState collector and wait for the preset catalog before
 * any test runs.
 */
package dev.timefield.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.audio.NoopLiveSonify
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.audio.SonificationController
import dev.timefield.app.camera.RecState
import dev.timefield.app.camera.RecordingHost
import dev.timefield.app.capture.CaptureRequestor
import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.capture.MediaStoreSoundWriter
import dev.timefield.app.capture.MediaStoreStillWriter
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.BackgroundLockSink
import dev.timefield.app.engine.BuiltInPresets
import dev.timefield.app.engine.CanvasResolution
import dev.timefield.app.engine.CanvasResolutionSink
import dev.timefield.app.engine.DeviceMotionConfigSink
import dev.timefield.app.engine.LineLfoController
import dev.timefield.app.engine.LiveSwapSink
import dev.timefield.app.engine.OverlayOpacitySink
import dev.timefield.app.engine.ScanConfig
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.ScanSession
import dev.timefield.app.preset.PresetStore
import dev.timefield.app.stubs.LegacyMediaStoreStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The view model as the camera screen builds it, driven by frames the way the processor delivers
 * them. Native graphics, so the JPEG is really encoded. The writers take their API 28 path into
 * the legacy MediaStore stand-in: on this host ExifInterface can't rewrite a JPEG through the
 * API 29+ file descriptor.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ScanViewModelTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same controller feeds both the session and the view model, so line drift set from the
     * panel reaches the engine.
     */
    private val lfo = LineLfoController()
    /**
     * The session is the one the view model controls, and the tests advance it directly to emit
     * snapshots.
     */
    private val session = ScanSession(ScanConfig.outwardFromVertical(0.5f, 2_000_000_000L), lfoSink = lfo)
    private lateinit var presetStore: PresetStore
    /**
     * Lazy, so it is first created inside setUp, when the factory is built.
     */
    private val sonification by lazy { SonificationController(context) }
    private val store = ViewModelStore()
    /**
     * Main.immediate runs collectors on the main looper, which Robolectric only advances through
     * idle().
     */
    private val uiScope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * Each frame adds 33 ms to this clock, so timestamps always rise.
     */
    private var frameNanos = 1_000_000_000L

    /** Capture requests wait here until the test answers them, like the GL thread's readback. */
    private val pendingCaptures = ArrayDeque<(CapturedCanvas?) -> Unit>()
    private val capture = object : CaptureRequestor {
        // The callback is stored instead of being called, and answerCapture or removeLast decides
        // when and in what order it runs.
        override fun requestCapture(callback: (CapturedCanvas?) -> Unit) = pendingCaptures.addLast(callback)
    }

    private val recording = object : RecordingHost {
        override val state = MutableStateFlow<RecState>(RecState.Inactive)
        // Logs which toggle each record click reached, in call order.
        val calls = mutableListOf<String>()
        override fun toggle() { calls += "video" }
        override fun toggleAudioOnly() { calls += "audio" }
    }
    /**
     * A single no-op object serves all four sink interfaces and is passed for each of the four
     * sink parameters.
     */
    private val sink = object : CanvasResolutionSink, BackgroundLockSink, OverlayOpacitySink, LiveSwapSink {
        override fun setCanvasResolution(res: CanvasResolution) = Unit
        override fun setBackgroundLock(locked: Boolean) = Unit
        override fun setOverlayOpacity(alpha: Float) = Unit
        override fun setLiveSwapEnabled(enabled: Boolean) = Unit
    }
    private val motion = object : DeviceMotionConfigSink {
        override fun setDeviceMotionEnabled(on: Boolean) = Unit
        override fun setJiggleEnabled(on: Boolean) = Unit
        override fun setJiggleGain(gain: Float) = Unit
        override fun setMoveGain(gain: Float) = Unit
        override fun setTiltMoveEnabled(on: Boolean) = Unit
    }

    private lateinit var vm: ScanViewModel

    @Before fun setUp() {
        presetStore = PresetStore(tmp.newFolder("presets"))
        // The API 28 writers write through the legacy storage path, which needs this permission
        // granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(LegacyMediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // Both writers receive API level 28 (P).
        val p = Build.VERSION_CODES.P
        // sonification is passed twice, once for each of two parameters it serves.
        val factory = ScanViewModel.factory(
            session, capture, MediaStoreStillWriter(context, p), recording, presetStore, sink, sink, sink, sink,
            motion, sonification, sonification, MediaStoreSoundWriter(context, p), NoopLiveSonify, lfo, "test",
        )
        vm = ViewModelProvider(store, factory)[ScanViewModel::class.java]
        // The screen collects uiState; without a collector stateIn never leaves its initial value.
        uiScope.launch { vm.uiState.collect {} }
        // A non-empty order shows that the store's load has finished, so preset tests start from
        // the seeded catalog.
        awaitUntil { presetStore.catalog.value.order.isNotEmpty() }
    }

    @After fun tearDown() {
        // Cancelling the scope stops the uiState collector, and clearing the store clears the view
        // model, so nothing carries over to the next test.
        uiScope.cancel()
        store.clear()
    }

    /**
     * Each frame goes to the session, then the looper is idled so the snapshot reaches the view
     * model's flows.
     */
    private fun frames(n: Int = 1) = repeat(n) {
        frameNanos += 33_000_000L
        session.onFrame(frameNanos)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [cond] holds; IO work finishes on other threads. */
    private fun awaitUntil(cond: () -> Boolean) {
        // Polls for up to 20 s, idling the looper on each pass because results posted from IO
        // threads come back through the main looper.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /** The file a MediaStore entry registers; it must exist. */
    private fun galleryFile(uri: String): File =
        context.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use {
            it.moveToFirst()
            // The legacy DATA column holds the path of the written file, and the assertion below
            // requires it to be non-empty.
            File(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))
        }.also { assertTrue("$it", it.length() > 0) }

    /**
     * Answers the oldest pending request first.
     */
    private fun answerCapture(canvas: CapturedCanvas?) = pendingCaptures.removeFirst()(canvas)
    /**
     * 8 × 6 pixels at 4 bytes each, filled with a non-uniform pattern.
     */
    private fun canvas() = CapturedCanvas(8, 6, ByteArray(8 * 6 * 4) { (it * 7).toByte() })

    /**
     * Three frames after the click are enough for progress to rise above 0.
     */
    private fun startScan() { vm.onScanClicked(); frames(3) }

    @Test fun scanStartsPausesStopsAndResets() {
        startScan()
        val running = vm.uiState.value as ScanUiState.Scanning
        assertTrue(running.progress > 0f && !running.paused)
        // A second click on the scan button while running pauses the scan instead of starting one.
        vm.onScanClicked(); frames()
        assertEquals(true, (vm.uiState.value as ScanUiState.Scanning).paused)
        // The shutter's long press is the stop.
        vm.onStopClicked(); frames()
        assertEquals(ScanUiState.Complete, vm.uiState.value)
        vm.onResetClicked(); frames()
        assertEquals(ScanUiState.Idle, vm.uiState.value)
    }

    @Test fun structuralSettingsAreRefusedWhileScanning() {
        startScan()
        // All three changes come while the scan runs, and the checks below show that none of them
        // reached the controls or the session.
        vm.onScanModeSelected(ScanMode.CLASSIC)
        vm.onTimeModeCycleClicked()
        vm.onCanvasResolutionSelected(CanvasResolution.entries.last { it != CanvasResolution.NATIVE })
        frames()
        assertEquals(ScanMode.OUTWARD, vm.controls.value.scanMode)
        assertEquals(ScanMode.OUTWARD, session.snapshots.value.scanMode)
        assertEquals(ControlsState().completionPolicy, vm.controls.value.completionPolicy)
        assertEquals(CanvasResolution.NATIVE, vm.controls.value.canvasResolution)
        // Once the scan is over they apply again, to the panel and the engine.
        vm.onStopClicked(); frames()
        vm.onScanModeSelected(ScanMode.CLASSIC); frames()
        assertEquals(ScanMode.CLASSIC, session.snapshots.value.scanMode)
    }

    @Test fun saveWritesTheCapturedCanvasToTheGallery() {
        vm.onSaveClicked(StillFormat.JPEG)
        // Without a scan no capture is requested, so the queue stays empty.
        assertTrue("nothing to save before a scan", pendingCaptures.isEmpty())
        startScan()
        vm.onSaveClicked(StillFormat.JPEG)
        // Saving is set as soon as the request is made, before the capture is answered.
        assertEquals(SaveState.Saving, vm.saveState.value)
        answerCapture(canvas())
        awaitUntil { vm.saveState.value != SaveState.Saving }
        val saved = vm.saveState.value
        assertTrue("$saved", saved is SaveState.Saved)
        assertTrue(galleryFile((saved as SaveState.Saved).uri).name.endsWith(".jpg"))
    }

    @Test fun saveWithoutCanvasSaysNothingToSave() {
        startScan()
        vm.onSaveClicked(StillFormat.PNG)
        answerCapture(null)
        idle()
        assertEquals(SaveState.Failed("Nothing to save"), vm.saveState.value)
    }

    @Test fun staleSaveDoesNotOverwriteNewerResult() {
        startScan()
        // This first request stays pending across the reset and the second scan.
        vm.onSaveClicked(StillFormat.PNG)
        vm.onResetClicked(); frames()
        startScan()
        vm.onSaveClicked(StillFormat.PNG)
        // The newer request is answered first, by taking it from the back of the queue.
        pendingCaptures.removeLast()(canvas())
        awaitUntil { vm.saveState.value is SaveState.Saved }
        val newer = vm.saveState.value
        answerCapture(null) // the first request, answered late
        idle()
        // The late null answer to the first request would otherwise set Failed; the state still
        // holds the newer result.
        assertEquals(newer, vm.saveState.value)
    }

    @Test fun recordAndModeToggleReachTheRecordingHost() {
        // In the default mode the click goes to the video toggle; after switching to audio only,
        // the next click goes to the audio toggle.
        vm.onRecordClicked()
        vm.onRecordModeToggle()
        assertEquals(RecordMode.AUDIO_ONLY, vm.recordMode.value)
        vm.onRecordClicked()
        assertEquals(listOf("video", "audio"), recording.calls)
        // The mode is fixed while a recording runs.
        recording.state.value = RecState.Active(1_000L)
        vm.onRecordModeToggle()
        assertEquals(RecordMode.AUDIO_ONLY, vm.recordMode.value)
    }

    @Test fun presetsApplySaveRenameDeleteAndImport() {
        val preset = BuiltInPresets.all.first { it.scanMode == ScanMode.CLASSIC }
        vm.applyPreset(preset)
        frames()
        assertEquals(ScanMode.CLASSIC, vm.controls.value.scanMode)
        assertEquals(ScanMode.CLASSIC, session.snapshots.value.scanMode)
        // Applying a built-in shows its scene hint, and dismissing the hint marks that built-in as
        // seen in the store.
        assertEquals(preset.sceneHint, vm.presetNotice.value)
        vm.onPresetNoticeDismissed()
        awaitUntil { preset.id in presetStore.catalog.value.seenBuiltins }

        // A blank name is saved as "Untitled", and the rename below is trimmed to "Dusk".
        vm.saveCurrentAsPreset("  ")
        awaitUntil { presetStore.catalog.value.userPresets.size == 1 }
        val saved = presetStore.catalog.value.userPresets.single()
        assertEquals("Untitled", saved.name)
        assertEquals(ScanMode.CLASSIC, saved.scanMode)
        vm.renamePreset(saved.id, " Dusk ")
        awaitUntil { presetStore.catalog.value.userPresets.single().name == "Dusk" }
        vm.deletePreset(saved.id)
        awaitUntil { presetStore.catalog.value.userPresets.isEmpty() }

        // Invalid JSON leaves the catalog unchanged and shows a generic notice.
        vm.importPresetJson("{not json")
        awaitUntil { vm.presetNotice.value != null }
        assertEquals("Couldn't import preset", vm.presetNotice.value)
    }

    @Test fun soundPlaysStopsAndExportsWav() {
        vm.onPlaySoundClicked()
        // Before a scan, play requests no capture, just as save does.
        assertTrue("no sound before a scan", pendingCaptures.isEmpty())
        startScan()
        // Playback needs a captured canvas; its state is PLAYING once the capture is answered.
        vm.onPlaySoundClicked()
        answerCapture(canvas())
        assertEquals(PlaybackState.PLAYING, vm.soundPlaybackState.value)
        vm.onStopSoundClicked()
        assertEquals(PlaybackState.STOPPED, vm.soundPlaybackState.value)

        // A higher rate means fewer seconds of audio for the same canvas, so the export finishes
        // quickly.
        vm.onColumnsPerSecondChanged(100f) // a short render
        vm.onExportWavClicked()
        assertEquals(SoundExportState.Exporting, vm.soundExportState.value)
        answerCapture(canvas())
        awaitUntil { vm.soundExportState.value != SoundExportState.Exporting }
        val exported = vm.soundExportState.value
        assertTrue("$exported", exported is SoundExportState.Exported)
        assertTrue(galleryFile((exported as SoundExportState.Exported).uri).name.endsWith(".wav"))
    }

    @Test fun exportWithoutCanvasSaysNothingToExport() {
        startScan()
        vm.onExportWavClicked()
        answerCapture(null)
        idle()
        // A null capture ends the export with this failure.
        assertEquals(SoundExportState.Failed("Nothing to export"), vm.soundExportState.value)
    }
}
