package dev.timefield.app.ui.camera

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.camera.core.Camera
import androidx.camera.core.DynamicRange
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.timefield.app.camera.AnalyzerThread
import dev.timefield.app.camera.ImageAnalysisFactory
import java.util.concurrent.Executor
import kotlin.math.max

private const val TAG = "CameraPreview"

/**
 * The live camera view. Binds, through [ProcessCameraProvider], to the screen's lifecycle: a
 * [Preview] shown in a [TextureView] (center-cropped to fill this composable), an
 * [ImageAnalysis] for live sonification (delivered on its own analyzer thread) and a
 * [VideoCapture] on [recorder], with [cameraEffect] routing preview and video through the
 * processor. A camera whose recorder offers no video quality is bound without the video.
 *
 * Where the camera can't take all three use cases at once, the binding falls back, in order:
 * preview and analysis through [previewOnlyEffect] (recording unavailable), then preview and
 * video through [cameraEffect] (live analysis unavailable), then the preview alone. Each
 * binding reports the bound camera ([onCameraBound], null once unbound or when nothing binds),
 * the analysis ([onAnalysisBound] or [onLiveAnalysisUnavailable]) and whether recording is
 * unavailable ([onRecordingUnavailable]). A rebind restarts the camera, which aborts a running
 * scan, so a lens change ([frontCam]) made while [isScanning] waits until the scan ends.
 */
@Composable
fun CameraPreview(
    cameraEffect: CameraEffect,
    previewOnlyEffect: CameraEffect,
    recorder: Recorder,
    frontCam: Boolean,
    isScanning: Boolean,
    onCameraBound: (Camera?) -> Unit,
    onAnalysisBound: (ImageAnalysis, Executor) -> Unit,
    onAnalysisUnbound: () -> Unit,
    onLiveAnalysisUnavailable: () -> Unit,
    onRecordingUnavailable: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val textureView = remember { TextureView(context) }
    val surfaceProvider = remember(textureView) { TextureSurfaceProvider(textureView) }
    val analyzerThread = remember { AnalyzerThread() }
    DisposableEffect(analyzerThread) { onDispose { analyzerThread.quit() } }

    // The lens actually bound; it follows frontCam only while no scan runs.
    var lensFront by remember { mutableStateOf(frontCam) }
    LaunchedEffect(frontCam, isScanning) { if (!isScanning) lensFront = frontCam }

    // The callbacks may change between compositions; the binding always reports to the latest.
    val cameraBound by rememberUpdatedState(onCameraBound)
    val analysisBound by rememberUpdatedState(onAnalysisBound)
    val analysisUnbound by rememberUpdatedState(onAnalysisUnbound)
    val analysisUnavailable by rememberUpdatedState(onLiveAnalysisUnavailable)
    val recordingUnavailable by rememberUpdatedState(onRecordingUnavailable)

    DisposableEffect(lifecycleOwner, lensFront, cameraEffect, previewOnlyEffect, recorder) {
        var provider: ProcessCameraProvider? = null
        var disposed = false
        val future = ProcessCameraProvider.getInstance(context)
        // The provider future completes on the main thread; the binding never blocks on it.
        future.addListener({
            if (disposed) return@addListener
            val p = runCatching { future.get() }.getOrElse { e ->
                Log.e(TAG, "camera provider unavailable", e)
                cameraBound(null)
                return@addListener
            }
            provider = p
            val selector = if (lensFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            val bound = bindWithFallback(p, lifecycleOwner, selector, surfaceProvider, cameraEffect, previewOnlyEffect, recorder)
            if (bound == null) {
                Log.e(TAG, "no use-case combination could be bound")
                recordingUnavailable(true)
                analysisUnavailable()
                cameraBound(null)
                return@addListener
            }
            recordingUnavailable(!bound.video)
            val analysis = bound.analysis
            if (analysis != null) analysisBound(analysis, analyzerThread.executor) else analysisUnavailable()
            cameraBound(bound.camera)
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            disposed = true
            provider?.unbindAll()
            analysisUnbound()
            cameraBound(null)
        }
    }

    AndroidView(factory = { textureView }, modifier = modifier)
}

/** What one binding attempt got: the camera, the analysis if bound, and whether video is. */
private class Bound(val camera: Camera, val analysis: ImageAnalysis?, val video: Boolean)

/**
 * Tries the use-case combinations from fullest to barest and returns the first that binds, or
 * null when none does (no such lens, or the camera refuses even the preview alone).
 */
private fun bindWithFallback(
    provider: ProcessCameraProvider,
    owner: LifecycleOwner,
    selector: CameraSelector,
    surfaceProvider: Preview.SurfaceProvider,
    cameraEffect: CameraEffect,
    previewOnlyEffect: CameraEffect,
    recorder: Recorder,
): Bound? {
    // A camera whose recorder offers no video quality can't take the VideoCapture at all.
    val videoSupported = runCatching {
        Recorder.getVideoCapabilities(provider.getCameraInfo(selector)).getSupportedQualities(DynamicRange.SDR).isNotEmpty()
    }.getOrDefault(false)
    // (with analysis, with video, effect) per attempt.
    val attempts = listOf(
        Triple(true, true, cameraEffect),
        Triple(true, false, previewOnlyEffect),
        Triple(false, true, cameraEffect),
        Triple(false, false, previewOnlyEffect),
    )
    for ((withAnalysis, withVideo, effect) in attempts) {
        if (withVideo && !videoSupported) continue
        // Fresh use cases per attempt, so a failed bind leaves nothing half-attached.
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProvider) }
        val analysis = if (withAnalysis) ImageAnalysisFactory.build() else null
        val group = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addEffect(effect)
        analysis?.let { group.addUseCase(it) }
        if (withVideo) group.addUseCase(VideoCapture.withOutput(recorder))
        try {
            provider.unbindAll()
            val camera = provider.bindToLifecycle(owner, selector, group.build())
            return Bound(camera, analysis, withVideo)
        } catch (e: Exception) {
            Log.w(TAG, "binding (analysis=$withAnalysis, video=$withVideo) failed: ${e.message}")
        }
    }
    return null
}

/**
 * Hands CameraX the [TextureView]'s surface, sized as requested, and keeps the view's transform
 * a center crop of the (rotated) buffer, so the preview fills the view like the overlay assumes.
 */
private class TextureSurfaceProvider(private val view: TextureView) : Preview.SurfaceProvider {
    private val mainExecutor = ContextCompat.getMainExecutor(view.context)
    private var rotationDegrees = 0
    private var bufferWidth = 0
    private var bufferHeight = 0

    init {
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyTransform() }
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        bufferWidth = request.resolution.width
        bufferHeight = request.resolution.height
        val existing = view.surfaceTexture
        if (existing != null) {
            provide(request, existing)
        } else {
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = provide(request, texture)
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = applyTransform()
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
            }
        }
        request.setTransformationInfoListener(mainExecutor) { info ->
            rotationDegrees = info.rotationDegrees
            applyTransform()
        }
    }

    private fun provide(request: SurfaceRequest, texture: SurfaceTexture) {
        texture.setDefaultBufferSize(bufferWidth, bufferHeight)
        val surface = Surface(texture)
        // The surface is released once CameraX is done with it.
        request.provideSurface(surface, mainExecutor) { surface.release() }
        applyTransform()
    }

    private fun applyTransform() {
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        if (vw <= 0f || vh <= 0f || bufferWidth <= 0 || bufferHeight <= 0) return
        val quarterTurn = rotationDegrees % 180 != 0
        val shownW = if (quarterTurn) bufferHeight else bufferWidth
        val shownH = if (quarterTurn) bufferWidth else bufferHeight
        val scale = max(vw / shownW, vh / shownH)
        // TextureView stretches the buffer over the view: undo that, turn the buffer about its
        // centre, scale it to cover the view and centre it.
        val m = Matrix()
        m.postScale(bufferWidth / vw, bufferHeight / vh)
        m.postTranslate(-bufferWidth / 2f, -bufferHeight / 2f)
        m.postRotate(rotationDegrees.toFloat())
        m.postScale(scale, scale)
        m.postTranslate(vw / 2f, vh / 2f)
        view.setTransform(m)
    }
}
