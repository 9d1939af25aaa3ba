package dev.timefield.app

import android.content.Context
import android.util.Log
import androidx.camera.video.Recorder
import androidx.lifecycle.Lifecycle
import dev.timefield.app.audio.SonificationController
import dev.timefield.app.audio.SynthPcmCaptureBus
import dev.timefield.app.camera.DeviceMotionController
import dev.timefield.app.camera.LiveSonifyController
import dev.timefield.app.camera.MirrorState
import dev.timefield.app.camera.PreviewOnlyTimefieldEffect
import dev.timefield.app.camera.RecordingController
import dev.timefield.app.camera.TimefieldEffect
import dev.timefield.app.camera.TimefieldSurfaceProcessor
import dev.timefield.app.capture.MediaStoreSoundWriter
import dev.timefield.app.capture.MediaStoreStillWriter
import dev.timefield.app.engine.DeviceCaps
import dev.timefield.app.engine.LineLfoController
import dev.timefield.app.engine.ScanConfig
import dev.timefield.app.engine.ScanSession
import dev.timefield.app.gl.RenderThread
import dev.timefield.app.overlay.PreviewGeometry
import dev.timefield.app.preset.PresetStore
import kotlinx.coroutines.flow.MutableStateFlow

private const val TAG = "AppGraph"

/**
 * The app's collaborators, created once and connected: the GL render thread and the surface
 * processor that turns camera frames into the scan canvas, the [ScanSession] it drives (fed by
 * device motion and the line LFO), the camera effects and CameraX recorder, recording, the synth
 * and live sonification, presets, and the still and sound writers.
 */
class AppGraph(context: Context) {
    private val appContext = context.applicationContext

    /** The GL thread; its context exists once construction returns. */
    val renderThread = RenderThread().apply { start() }

    val lineLfoController = LineLfoController()
    val deviceMotionController = DeviceMotionController(appContext)

    /**
     * The engine starts as the screen's defaults: an outward scan from the centre line, each
     * front at 0.1 of the frame per second (half the frame in 5 s), slit width 0.01.
     */
    val scanController = ScanSession(
        ScanConfig.outwardFromVertical(lineX = 0.5f, durationNanos = 5_000_000_000L, slitWidth = 0.01f),
        motionSink = deviceMotionController.sink,
        lfoSink = lineLfoController,
    )

    /** Canvas and preview-surface sizes, published by the processor for the overlay. */
    val previewGeometry = MutableStateFlow<PreviewGeometry?>(null)

    /** The GPU's limits; the processor replaces the 4096 guess once its GL context is up. */
    val deviceCaps = MutableStateFlow(DeviceCaps(maxTextureSize = 4096))

    /** Shared by the processor (which learns the camera's mirroring) and live sonification. */
    private val mirrorState = MirrorState()

    val processor = TimefieldSurfaceProcessor(renderThread, scanController, previewGeometry, deviceCaps, mirrorState)

    /** Preview and video through the processor. */
    val effect = TimefieldEffect(renderThread, processor) { e -> Log.e(TAG, "camera effect failed", e) }

    /** Preview only through the processor, for bindings without the video stream. */
    val previewOnlyEffect = PreviewOnlyTimefieldEffect(renderThread, processor) { e -> Log.e(TAG, "preview effect failed", e) }

    val recorder: Recorder = Recorder.Builder().build()

    /** Carries the synth's PCM into recordings made with live sonification on. */
    val captureBus = SynthPcmCaptureBus()

    val recordingController = RecordingController(appContext, recorder, captureBus)
    val sonificationController = SonificationController(appContext, captureBus)
    val liveSonifyController = LiveSonifyController(scanController, mirrorState, sonificationController)

    /** User presets live in the app's files directory. */
    val presetStore = PresetStore(appContext.filesDir)

    val stillWriter = MediaStoreStillWriter(appContext)
    val soundWriter = MediaStoreSoundWriter(appContext)

    /**
     * The host screen's lifecycle: device motion listens to the sensor only while the screen is
     * resumed (and only if the user switched it on).
     */
    fun onHostLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> deviceMotionController.onResume()
            Lifecycle.Event.ON_PAUSE -> deviceMotionController.onPause()
            else -> Unit
        }
    }
}
