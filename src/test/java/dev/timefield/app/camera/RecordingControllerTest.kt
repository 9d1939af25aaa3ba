/*
 * Exercises RecordingController's shutter against CameraX's real Recorder. VideoRecordEvents are
 * built through their non-public static factories and passed to the controller's private
 * onVideoEvent directly, so each test scripts the exact order of start, status and finalize. Synth
 * audio is fed through the shared SynthPcmCaptureBus. A capture shows up as a .pcm file in the
 * cache directory, and its removal marks the controller's worker as finished. The main looper is
 * advanced by hand to run timers such as the audio-only duration tick.
 */
package dev.timefield.app.camera

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recorder
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.audio.SynthPcmCaptureBus
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The shutter's state through [RecordingController] with CameraX's real [Recorder]. No camera
 * runs here, so CameraX never reports a start by itself: those events are made as CameraX makes
 * them and handed to the controller's event handler.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared with the controller; the tests feed it blocks the way the synth would.
     */
    private val bus = SynthPcmCaptureBus()
    private val controller = RecordingController(context, Recorder.Builder().build(), bus)
    /**
     * Re-read on every access, so each assertion sees the latest state.
     */
    private val state get() = controller.state.value

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private val options: OutputOptions = FileOutputOptions.Builder(File(context.cacheDir, "x.mp4")).build()

    /**
     * Builds a RecordingStats that carries nanos as the recorded duration, with the other values
     * zero and audio disabled, made by reflection.
     */
    private fun stats(nanos: Long): RecordingStats = ReflectionHelpers.callStaticMethod(
        RecordingStats::class.java, "of",
        ClassParameter.from(Long::class.javaPrimitiveType, nanos),
        ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        ClassParameter.from(
            AudioStats::class.java,
            ReflectionHelpers.callStaticMethod(
                AudioStats::class.java, "of",
                ClassParameter.from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_DISABLED),
                ClassParameter.from(Throwable::class.java, null),
                ClassParameter.from(Double::class.javaPrimitiveType, 0.0),
                ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ),
        ),
    )

    /** Hands CameraX's event [name] (a VideoRecordEvent factory) to the controller. */
    private fun cameraX(name: String, vararg extra: ClassParameter<*>, nanos: Long = 0L) {
        // The extra parameters go after options and stats and must match the named factory's
        // parameter list, or the reflective call fails.
        val event: VideoRecordEvent = ReflectionHelpers.callStaticMethod(
            VideoRecordEvent::class.java, name,
            ClassParameter.from(OutputOptions::class.java, options),
            ClassParameter.from(RecordingStats::class.java, stats(nanos)),
            *extra,
        )
        ReflectionHelpers.callInstanceMethod<Unit>(
            controller, "onVideoEvent", ClassParameter.from(VideoRecordEvent::class.java, event),
        )
    }

    private fun results() = ClassParameter.from(OutputResults::class.java, ReflectionHelpers.callStaticMethod(
        OutputResults::class.java, "of", ClassParameter.from(Uri::class.java, Uri.EMPTY),
    ))

    private fun pcmFiles() = context.cacheDir.listFiles()!!.filter { it.name.endsWith(".pcm") }

    /** Waits for the controller's worker to finish with the take (it deletes the PCM). */
    private fun awaitPcmGone() {
        // Polls every 20 ms for up to 10 s, then fails if any capture file remains.
        val end = System.nanoTime() + 10_000_000_000L
        while (pcmFiles().isNotEmpty() && System.nanoTime() < end) Thread.sleep(20)
        assertTrue(pcmFiles().isEmpty())
    }

    @Test fun videoTakeFollowsCameraXEventsAndAFailedFinalizeEndsIt() {
        controller.toggle()
        // toggle from Inactive requests a start, but the state becomes Active only once CameraX's
        // start event arrives.
        assertEquals(RecState.Starting, state)
        cameraX("start")
        assertEquals(RecState.Active(0L), state)
        // A status event carries the recorded duration, 2 s here, into Active.
        cameraX("status", nanos = 2_000_000_000L)
        assertEquals(RecState.Active(2_000_000_000L), state)
        controller.toggle()
        assertEquals(RecState.Stopping, state)
        // The recorder never got a camera stream: it finalizes the take with an error.
        idle(500)
        assertEquals(RecState.Inactive, state)
    }

    @Test fun synthVideoTakeCapturesFromCameraXStartAndHandsTheCaptureOnAtFinalize() {
        controller.setSonifyRecording(true)
        controller.toggle()
        // The synth is not captured before CameraX reports its start.
        bus.feed(FloatArray(64), 64, 8_000)
        assertTrue(pcmFiles().isEmpty())
        cameraX("start")
        bus.feed(FloatArray(64), 64, 8_000)
        // After the start event, the next fed block opens exactly one capture file.
        assertEquals(1, pcmFiles().size)
        controller.toggle()
        assertEquals(RecState.Stopping, state)
        cameraX("finalize", results())
        assertEquals(RecState.Inactive, state)
        // The capture went to the muxing worker, which is done with it.
        assertNull(bus.end())
        awaitPcmGone()
    }

    @Test fun failedSynthVideoTakeDropsItsCapture() {
        controller.setSonifyRecording(true)
        controller.toggle()
        cameraX("start")
        bus.feed(FloatArray(64), 64, 8_000)
        cameraX(
            "finalizeWithError", results(),
            ClassParameter.from(Int::class.javaPrimitiveType, VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED),
            ClassParameter.from(Throwable::class.java, IllegalStateException("encoder")),
        )
        assertEquals(RecState.Inactive, state)
        // The failed take's capture file is gone at once, without waiting for the worker.
        assertTrue(pcmFiles().isEmpty())
    }

    @Test fun synthVideoTakeEndedByTheCameraClosingIsStillSaved() {
        // CameraX has written the video up to the close, so it is muxed with the synth.
        controller.setSonifyRecording(true)
        controller.toggle()
        cameraX("start")
        bus.feed(FloatArray(64), 64, 8_000)
        // Writes 300 bytes into the controller's temp video so the mux has video samples to copy.
        ReflectionHelpers.getField<File>(controller, "activeTempVideo").writeBytes(ByteArray(300) { it.toByte() })
        cameraX(
            "finalizeWithError", results(),
            ClassParameter.from(Int::class.javaPrimitiveType, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE),
            ClassParameter.from(Throwable::class.java, IllegalStateException("camera closed")),
        )
        awaitPcmGone()
        val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Exactly one video row shows that the take reached MediaStore.
        context.contentResolver.query(videos, null, null, null, null)!!.use { assertEquals(1, it.count) }
    }

    @Test fun audioOnlySynthTakeTicksItsDurationAndEitherShutterStopsIt() {
        controller.setSonifyRecording(true)
        controller.toggleAudioOnly()
        // An audio-only synth take is active at once, with no CameraX event.
        assertEquals(RecState.Active(0L), state)
        bus.feed(FloatArray(64), 64, 8_000)
        idle(1_000)
        // One second of main-looper time advances the duration by exactly 1e9 ns.
        assertEquals(RecState.Active(1_000_000_000L), state)
        controller.toggle()
        // The video shutter's toggle also ends the audio-only take, going straight to Inactive
        // with no Stopping step.
        assertEquals(RecState.Inactive, state)
        awaitPcmGone()
        // No further ticks after the stop.
        idle(1_000)
        assertEquals(RecState.Inactive, state)
    }

    @Test fun micTakeWithoutMicPermissionFinalizesAtOnce() {
        controller.toggleAudioOnly()
        // Without sonify recording this is a mic take; with no mic permission granted it ends at
        // once and leaves no capture file.
        assertEquals(RecState.Inactive, state)
        assertTrue(pcmFiles().isEmpty())
    }
}
