package dev.timefield.app.camera

import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES30
import android.os.SystemClock
import android.util.Log

import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest

import dev.timefield.app.capture.CaptureRequestor
import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.engine.BackgroundLockSink
import dev.timefield.app.engine.CanvasAction
import dev.timefield.app.engine.CanvasPolicy
import dev.timefield.app.engine.CanvasResolution
import dev.timefield.app.engine.CanvasResolutionSink
import dev.timefield.app.engine.CanvasResolver
import dev.timefield.app.engine.DeviceCaps
import dev.timefield.app.engine.LiveSwapSink
import dev.timefield.app.engine.OverlayOpacitySink
import dev.timefield.app.engine.ScanGeometry
import dev.timefield.app.engine.ScanSession
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.engine.swap.MeltTouchController
import dev.timefield.app.engine.swap.SwapDelayModel
import dev.timefield.app.engine.toAccumUniforms
import dev.timefield.app.gl.AccumulatePass
import dev.timefield.app.gl.AccumulationTarget
import dev.timefield.app.gl.BlitPass
import dev.timefield.app.gl.CameraInputTexture
import dev.timefield.app.gl.CanvasReadback
import dev.timefield.app.gl.FrameRing
import dev.timefield.app.gl.LetterboxMath
import dev.timefield.app.gl.MeltPass
import dev.timefield.app.gl.QuadGeometry
import dev.timefield.app.gl.RenderThread
import dev.timefield.app.gl.Shaders
import dev.timefield.app.gl.SwapTarget
import dev.timefield.app.gl.TransformMatrices
import dev.timefield.app.overlay.PreviewGeometry

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The CameraX SurfaceProcessor: one camera stream in, the accumulation
 * canvas out to every output surface (the on-screen preview and the video
 * encoder).
 *
 * Frame flow on the render thread:
 *   latch camera frame → ScanSession.onFrame
 *   → if scanning: AccumulatePass renders the current frame from raw OES
 *                  into the ping-pong accumulation FBO
 *   → if idle: the raw camera feed is shown directly.
 * Then the accumulation FBO is blitted (letterboxed) to each output surface.
 *
 * The accumulation canvas is sized by CanvasResolver from the chosen canvas
 * resolution and the camera geometry, and reallocated when CanvasPolicy asks
 * for it.
 */
class TimefieldSurfaceProcessor(
    private val renderThread: RenderThread,
    private val session: ScanSession,
    private val geometry: MutableStateFlow<PreviewGeometry?>,
    private val deviceCaps: MutableStateFlow<DeviceCaps>,
    private val mirrorState: MirrorState = MirrorState(),
) : SurfaceProcessor, CaptureRequestor, CanvasResolutionSink, BackgroundLockSink,
    OverlayOpacitySink, LiveSwapSink {

    // --- GL resources / state (touched only on the render thread) --------------
    private var sentinel: EGLSurface? = null
    private var quad: QuadGeometry? = null
    private var accumulatePass: AccumulatePass? = null
    private var blitPass: BlitPass? = null
    private var meltPass: MeltPass? = null
    private var frameRing: FrameRing? = null
    private var swapTarget: SwapTarget? = null
    private var input: CameraInputTexture? = null
    private var accumulation: AccumulationTarget? = null

    /**
     * The size is fixed when the output is attached.
     */
    private class OutputState(
        val surfaceOutput: SurfaceOutput,
        val eglSurface: EGLSurface,
        val width: Int,
        val height: Int,
        val isVideo: Boolean,
    )
    /**
     * Insertion order sets the draw order, and it makes publishGeometry pick the earliest attached
     * preview output.
     */
    private val outputs = LinkedHashMap<SurfaceOutput, OutputState>()

    private var inputWidth = 0
    private var inputHeight = 0
    private var rotationDegrees = 0
    private var mirrored = false

    // Last logged texture orientation, so each change is logged once.
    private var loggedTexOrientation: TransformMatrices.TexOrientation? = null

    /**
     * These give the policy size; the canvas matches it only after reallocateNow.
     */
    private var desiredW = 0
    private var desiredH = 0

    // Scratch matrices.
    private val camMatrix = FloatArray(16)
    private val camScratch = FloatArray(16)
    /**
     * Replaced by GL_MAX_TEXTURE_SIZE once a context exists.
     */
    private var maxTextureSize = 4096

    // Live-swap ring, sized for the source dims (see swapBufferDims) and
    // rebuilt only when those change.
    private var swapRingW = 0
    private var swapRingH = 0
    /**
     * Zero whenever no ring is allocated.
     */
    private var swapLayers = 0

    // The touch/melt controller, fed through the melt* calls and snapshotted
    // each frame in renderLiveSwap.
    private val meltTouch = MeltTouchController()

    /**
     * Written from other threads and read once per frame on the render thread.
     */
    @Volatile private var backgroundLock = false

    override fun setBackgroundLock(locked: Boolean) {
        backgroundLock = locked
    }

    /** Written from outside the render thread, read in renderFrame; volatile
     *  like backgroundLock. */
    @Volatile private var overlayAlpha = 0f

    override fun setOverlayOpacity(alpha: Float) {
        // Stored clamped to 0..1; 0 disables the overlay.
        overlayAlpha = alpha.coerceIn(0f, 1f)
    }

    /** True while live-swap mode runs: renderLiveSwap replaces the canvas path
     *  in renderFrame. */
    @Volatile private var liveSwap = false

    override fun setLiveSwapEnabled(enabled: Boolean) { liveSwap = enabled }

    override fun setMeltConfig(direction: SlitDirection, sliceSize: Float, offsetPerSlice: Float) {
        meltTouch.setConfig(direction, sliceSize, offsetPerSlice)
    }

    override fun meltSpawnWave(origin: Vec2, nowNanos: Long, speedPerSec: Float) {
        meltTouch.spawnWave(origin, nowNanos, speedPerSec)
    }

    override fun meltSetFocus(position: Vec2) { meltTouch.setFocus(position) }
    override fun meltClearFocus() { meltTouch.clearFocus() }
    override fun meltSetAim(direction: Vec2) { meltTouch.setSwipeAim(direction) }

    /** The canvas-resolution choice; written from outside the render thread,
     *  applied on the render thread. */
    @Volatile private var canvasResolution: CanvasResolution = CanvasResolution.NATIVE

    // --- SurfaceProcessor ------------------------------------------------------

    override fun onInputSurface(request: SurfaceRequest) {
        ensureGlObjects()
        // The input texture created below needs a current context; the pbuffer sentinel supplies
        // one without any output surface.
        renderThread.eglCore.makeCurrent(sentinel!!)
        inputWidth = request.resolution.width
        inputHeight = request.resolution.height
        val newInput = CameraInputTexture(inputWidth, inputHeight, renderThread.handler) {
            renderFrame()
        }
        // A camera restart may invalidate the running scan.
        if (CanvasPolicy.onCameraRestart(session.snapshots.value.status) != CanvasAction.KEEP) {
            session.onCanvasInvalidated()
        }

        // Re-apply the canvas policy whenever the camera transform changes.
        request.setTransformationInfoListener(renderThread.executor) { info ->
            val contentChanged = info.rotationDegrees != rotationDegrees ||
                info.isMirroring != mirrored
            rotationDegrees = info.rotationDegrees
            mirrored = info.isMirroring
            mirrorState.mirrored = info.isMirroring
            Log.i(
                TAG,
                "transform info rotationDegrees=${info.rotationDegrees} " +
                    "isMirroring=${info.isMirroring} input=${inputWidth}x$inputHeight",
            )
            applyCanvasPolicy(contentChanged)
        }
        // The first call runs before any transform info arrives, so a canvas exists from the start
        // (KEEP with no canvas allocates).
        applyCanvasPolicy(contentTransformChanged = false)
        // Make a context current before releasing, because the release deletes GL objects.
        request.provideSurface(newInput.surface, renderThread.executor) {
            sentinel?.let { renderThread.eglCore.makeCurrent(it) }
            newInput.release()
            // Clear the field only if no newer input has replaced this one in the meantime.
            if (input === newInput) input = null
        }
        input = newInput
    }

    /** Size the canvas for the resolution choice and let CanvasPolicy decide,
     *  from the size change and content-transform change, whether to keep,
     *  reallocate or abort the run and reallocate. */
    private fun applyCanvasPolicy(contentTransformChanged: Boolean) {
        val res = CanvasResolver.resolve(canvasResolution, inputWidth, inputHeight,
            rotationDegrees, maxTextureSize)
        desiredW = res.width
        desiredH = res.height
        // True when no canvas exists yet.
        val sizeChanged = accumulation.let { it == null || it.width != desiredW || it.height != desiredH }
        when (CanvasPolicy.onTransformChange(
            session.snapshots.value.status, sizeChanged, contentTransformChanged)) {
            // KEEP still allocates when no canvas exists yet, and REALLOCATE acts only on a real
            // size change; a content-only change keeps the canvas. ABORT_AND_REALLOCATE always
            // invalidates the run, even when the size is unchanged.
            CanvasAction.KEEP -> if (accumulation == null) reallocateNow()
            CanvasAction.REALLOCATE -> if (sizeChanged) reallocateNow()
            CanvasAction.ABORT_AND_REALLOCATE -> {
                session.onCanvasInvalidated()
                if (sizeChanged) reallocateNow()
            }
        }
    }

    /** Allocate the accumulation canvas at the desired size (fresh, cleared)
     *  and republish the geometry. Render-thread-only. */
    private fun reallocateNow() {
        accumulation?.release()
        accumulation = AccumulationTarget(desiredW, desiredH)
        Log.i(
            TAG,
            "canvas realloc ${desiredW}x$desiredH (input=${inputWidth}x$inputHeight " +
                "rot=$rotationDegrees mirror=$mirrored)",
        )
        publishGeometry()
    }

    /** Publish the canvas size together with the size of the first non-video
     *  output. */
    private fun publishGeometry() {
        val acc = accumulation ?: return
        // Nothing is published until both a canvas and a non-video output exist; until then the
        // previous value stays.
        val slot = outputs.values.firstOrNull { !it.isVideo } ?: return
        geometry.value = PreviewGeometry(acc.width, acc.height, slot.width, slot.height)
    }

    override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
        ensureGlObjects()
        // One SurfaceOutput per target: a new output for the same target
        // retires the stale one.
        val stale = outputs.filterKeys { it.targets == surfaceOutput.targets }
        for ((old, state) in stale) {
            outputs.remove(old)
            renderThread.eglCore.releaseSurface(state.eglSurface)
            old.close()
        }
        val glSurface = surfaceOutput.getSurface(renderThread.executor) { event ->
            // CameraX closes the output: retire its EGL surface. Publish
            // geometry=null when no preview (non-video) output remains.
            if (event.eventCode == SurfaceOutput.Event.EVENT_REQUEST_CLOSE) {
                outputs.remove(event.surfaceOutput)?.let { state ->
                    renderThread.eglCore.releaseSurface(state.eglSurface)
                    event.surfaceOutput.close()
                    // all is true on an empty map, so geometry also becomes null when no output
                    // remains.
                    if (outputs.values.all { it.isVideo }) geometry.value = null
                    else publishGeometry()
                }
            }
        }
        // Only an exact VIDEO_CAPTURE mask counts as video; combined target masks are treated as
        // preview.
        val isVideo = surfaceOutput.targets == CameraEffect.VIDEO_CAPTURE
        if (isVideo && !renderThread.eglCore.isRecordable) {
            Log.w(TAG, "Encoder surface on a non-recordable EGLConfig - expect EGL_BAD_MATCH")
        }
        val egl = renderThread.eglCore.createWindowSurface(glSurface)
        outputs[surfaceOutput] = OutputState(
            surfaceOutput, egl, surfaceOutput.size.width, surfaceOutput.size.height, isVideo)
        Log.i(
            TAG,
            "output attached targets=${surfaceOutput.targets} " +
                "size=${surfaceOutput.size.width}x${surfaceOutput.size.height}",
        )
        publishGeometry()
    }

    // --- Render orchestration (render thread) ----------------------------------

    private fun renderFrame() {
        val inp = input ?: return
        // The provideSurface release callback may have freed this input while a frame was still
        // pending.
        if (inp.released) return
        val egl = renderThread.eglCore
        val sentinelSurface = sentinel ?: return
        // latch and the passes need a current context even when there are no outputs.
        egl.makeCurrent(sentinelSurface)

        val ts = inp.latch()

        // Live swap is checked before the canvas null check, so it runs even before any canvas
        // exists. Each canvas frame then frees swap resources, which returns at once when none are
        // allocated.
        if (liveSwap) { renderLiveSwap(inp, ts); return }
        releaseSwapResources()

        val acc = accumulation ?: return // no geometry yet

        val snap = session.onFrame(ts)
        if (snap.clearCanvas) {
            // Re-allocate at the policy size if it drifted, then start the
            // new run on an empty canvas.
            if (acc.width != desiredW || acc.height != desiredH) reallocateNow()
            // Re-read the field rather than acc: reallocateNow may have just replaced the target,
            // and acc would then be the released one.
            accumulation!!.clearBoth()
        }
        // Taken after the possible reallocation above, so every draw below uses the current
        // canvas.
        val canvas = accumulation!!

        // Compose the current camera transform each frame.
        TransformMatrices.composeCam(camMatrix, camScratch, inp.texMatrix, rotationDegrees, mirrored)

        // Log the texture matrix's baked-in orientation against the
        // TransformationInfo applied on top, once per change.
        val texOri = TransformMatrices.decompose(inp.texMatrix)
        if (texOri != loggedTexOrientation) {
            loggedTexOrientation = texOri
            Log.i(
                TAG,
                "texMatrix baked-in rot=${texOri.rotationDegrees} mirrored=${texOri.mirrored}; " +
                    "TransformationInfo rot=$rotationDegrees mirror=$mirrored -> net content rot=" +
                    "${Math.floorMod(rotationDegrees - texOri.rotationDegrees, 360)}",
            )
        }

        val scanning = snap.status != ScanStatus.IDLE
        val continuous = snap.continuous
        // The volatile flags are read once, so every output in this frame sees the same values.
        val bgLock = backgroundLock
        val overlayA = overlayAlpha

        // Accumulation runs once per frame, before the output loop, and every output then shows
        // the same canvas.
        if (scanning) {
            // Accumulate the current frame into the canvas.
            accumulatePass!!.draw(
                snap.toAccumUniforms(), inp.texId, camMatrix, canvas, continuous)
        }

        for (out in outputs.values) {
            egl.makeCurrent(out.eglSurface)
            GLES30.glViewport(0, 0, out.width, out.height)
            // Clear the full viewport first: a stale buffer otherwise
            // persists around the aspect-fitted canvas.
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            val s = LetterboxMath.scale(
                canvas.width, canvas.height, out.width, out.height)
            if (scanning) {
                if (continuous && bgLock) {
                    // Background lock: plain canvas draw, no ring mapping.
                    blitPass!!.drawCanvas(canvas.readTex, Shaders.IDENTITY_16, s)
                } else if (continuous) {
                    // Continuous mode: the canvas is drawn as a ring anchored
                    // at the current front(s). With two fronts each direction
                    // gets its own boundary and anchor. A ring with no usable
                    // extent falls back to a plain draw.
                    val line = snap.line
                    val fronts = snap.fronts.size
                    // Ring mode needs exactly two fronts.
                    val ringMode = fronts == 2
                    val bPos = ScanGeometry.boundaryS(line, 1f)
                    val bNeg = ScanGeometry.boundaryS(line, -1f)
                    // With two fronts, each side needs its own positive extent; with one front,
                    // only the total has to be positive. For example, bPos 0.6 and bNeg 0 is
                    // usable with one front but not with two.
                    val ringUsable = if (ringMode) bPos > 0f && bNeg > 0f
                        else bPos + bNeg > 0f
                    if (!ringUsable) {
                        blitPass!!.drawCanvas(canvas.readTex, Shaders.IDENTITY_16, s)
                    } else {
                        val anchorP: Float
                        val anchorN: Float
                        if (ringMode) {
                            val posS = snap.fronts.firstOrNull { it.direction >= 0f }?.currS ?: 0f
                            val negS = snap.fronts.firstOrNull { it.direction < 0f }?.currS ?: 0f
                            anchorP = ScanGeometry.wrapToRing(posS, bPos, 0f)
                            anchorN = ScanGeometry.wrapToRing(negS, 0f, bNeg)
                        } else {
                            val leading = ScanGeometry.wrapToRing(
                                snap.sweep.currS, bPos, bNeg)
                            // In single-front mode the ring is anchored at the positive boundary
                            // less the leading position, as in unwrapForExport, and anchorN is
                            // unused at 0.
                            anchorP = bPos - leading
                            anchorN = 0f
                        }
                        blitPass!!.drawCanvasRing(
                            canvas.readTex, Shaders.IDENTITY_16, s,
                            line.origin, line.normal, line.tangent,
                            bPos, bNeg, anchorP, anchorN, fronts)
                    }
                } else {
                    blitPass!!.drawCanvas(canvas.readTex, Shaders.IDENTITY_16, s)
                }
            } else {
                blitPass!!.drawOes(inp.texId, camMatrix, s)
            }
            // The overlay is drawn on the preview only, never into the encoded video. Blending is
            // switched off afterwards so the next draws are opaque.
            if (scanning && !out.isVideo && overlayA > 0f) {
                // Live camera overlay on top of the canvas, preview only.
                GLES30.glEnable(GLES30.GL_BLEND)
                GLES30.glBlendFunc(
                    GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
                blitPass!!.drawOesOverlay(
                    inp.texId, camMatrix, s, overlayA)
                GLES30.glDisable(GLES30.GL_BLEND)
            }
            if (out.isVideo) {
                // The encoder takes its frame time from the camera timestamp, set before the swap.
                EGLExt.eglPresentationTimeANDROID(egl.display, out.eglSurface, ts)
            }
            // A failed swap is logged, and the loop goes on to the remaining outputs.
            if (!egl.swapBuffers(out.eglSurface)) {
                Log.w(TAG, "swapBuffers failed for output ${out.width}x${out.height}")
            }
        }
    }

    // --- CaptureRequestor --------------------------------------------------------

    override fun requestCapture(callback: (CapturedCanvas?) -> Unit) {
        // GL work runs on the render thread, and the callback is invoked there too. It receives
        // null while idle or before a canvas exists.
        renderThread.post {
            val acc = accumulation
            if (acc == null || sentinel == null ||
                session.snapshots.value.status == ScanStatus.IDLE) {
                callback(null)
            } else {
                renderThread.eglCore.makeCurrent(sentinel!!)
                val snap = session.snapshots.value
                // Any exception becomes a logged error and a null callback. The default
                // framebuffer is rebound even on failure.
                val result = try {
                    runCatching {
                        if (snap.continuous && !backgroundLock) {
                            unwrapForExport(snap, acc)
                        } else {
                            // Background lock or non-continuous: direct
                            // read-out of the canvas.
                            CanvasReadback.read(acc)
                        }
                    }
                } finally {
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
                }
                result.exceptionOrNull()?.let { Log.e(TAG, "capture failed", it) }
                callback(result.getOrNull())
            }
        }
    }

    /**
     * Continuous capture renders the ring unwrapped into the write buffer and
     * reads that out, using the same ring draw as the live show. The buffers
     * are swapped for the read-out and swapped back afterwards, so the run's
     * read buffer is restored.
     */
    private fun unwrapForExport(snap: UiSnapshot, acc: AccumulationTarget): CapturedCanvas {
        val line = snap.line
        val bPos = ScanGeometry.boundaryS(line, 1f)
        val bNeg = ScanGeometry.boundaryS(line, -1f)
        val fronts = snap.frontS.size
        val ringMode = fronts == 2
        // This is the negation of the ringUsable test in renderFrame.
        val degenerate = if (ringMode) bPos <= 0f || bNeg <= 0f else bPos + bNeg <= 0f
        // No usable ring extent: plain readback.
        if (degenerate) return CanvasReadback.read(acc)

        val anchorP: Float
        val anchorN: Float
        if (ringMode) {
            val posS = snap.frontS.firstOrNull { it >= 0f } ?: 0f
            val negS = snap.frontS.firstOrNull { it < 0f } ?: 0f
            anchorP = ScanGeometry.wrapToRing(posS, bPos, 0f)
            anchorN = ScanGeometry.wrapToRing(negS, 0f, bNeg)
        } else {
            val leading = ScanGeometry.wrapToRing(snap.frontS.first(), bPos, bNeg)
            anchorP = bPos - leading
            anchorN = 0f
        }
        // A scale of 1f to 1f fills the whole target with no letterbox, so the unwrapped image has
        // the canvas's own size.
        acc.bindForWrite()
        blitPass!!.drawCanvasRing(
            acc.readTex, Shaders.IDENTITY_16, 1f to 1f,
            line.origin, line.normal, line.tangent,
            bPos, bNeg, anchorP, anchorN, fronts)
        // Drawing went into the write buffer, and CanvasReadback reads the read buffer, so the
        // buffers are swapped first.
        acc.swap() // the read buffer now holds the unwrapped image
        try {
            return CanvasReadback.read(acc)
        } finally {
            // This runs even when the read-out throws, so the run keeps accumulating into its own
            // buffer.
            acc.swap() // back to the run's read buffer
        }
    }

    // --- CanvasResolutionSink ----------------------------------------------------

    override fun setCanvasResolution(res: CanvasResolution) {
        renderThread.post {
            // When the choice is unchanged, this does nothing. Before the input size is known, the
            // choice is only stored; onInputSurface applies it later.
            if (canvasResolution == res) return@post
            canvasResolution = res
            if (inputWidth == 0) return@post
            val s = sentinel ?: return@post
            renderThread.eglCore.makeCurrent(s)
            applyCanvasPolicy(contentTransformChanged = false)
        }
    }

    // --- Live swap (render-thread only) ----------------------------------------

    private fun renderLiveSwap(inp: CameraInputTexture, ts: Long) {
        val egl = renderThread.eglCore
        val dims = swapBufferDims()
        val w = dims.first
        val h = dims.second
        // The frame is skipped without drawing or swapping any output until the input size is
        // known.
        if (w < 1 || h < 1) return
        ensureSwapResources(w, h)
        val ring = frameRing ?: return
        val target = swapTarget ?: return
        val pass = meltPass ?: return

        // A null snapshot skips the frame, and the outputs keep their last image.
        val uniforms = meltTouch.snapshot(SystemClock.elapsedRealtimeNanos()) ?: return

        TransformMatrices.composeCam(camMatrix, camScratch, inp.texMatrix, rotationDegrees, mirrored)

        // Newest frame into the ring head, then the melt into the swap target.
        ring.advanceAndBindHead()
        blitPass!!.drawOes(inp.texId, camMatrix, 1f to 1f)
        pass.draw(ring.texId, uniforms, ring.head, target)

        for (out in outputs.values) {
            egl.makeCurrent(out.eglSurface)
            GLES30.glViewport(0, 0, out.width, out.height)
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            val s = LetterboxMath.scale(target.width, target.height, out.width, out.height)
            blitPass!!.drawCanvas(target.texId, Shaders.IDENTITY_16, s)

            if (out.isVideo) {
                EGLExt.eglPresentationTimeANDROID(egl.display, out.eglSurface, ts)
            }
            if (!egl.swapBuffers(out.eglSurface)) {
                Log.w(TAG, "swapBuffers failed for output ${out.width}x${out.height}")
            }
        }
    }

    /** Live-swap buffer dims: the camera frame with width and height swapped
     *  for a 90/270 rotation, capped at MAX_RING_LONG_EDGE on the long edge.
     *  Returns 0 to 0 while the input size is unknown. */
    private fun swapBufferDims(): Pair<Int, Int> {
        // floorMod maps negative rotations into 0..359, so -90 counts as 270.
        val portrait = Math.floorMod(rotationDegrees, 360).let { it == 90 || it == 270 }
        val srcW = if (portrait) inputHeight else inputWidth
        val srcH = if (portrait) inputWidth else inputHeight
        if (srcW < 1 || srcH < 1) return 0 to 0
        val longEdge = maxOf(srcW, srcH)
        if (longEdge <= MAX_RING_LONG_EDGE) return srcW to srcH
        // For example, 1920x1080 at rotation 90 gives a 1080x1920 source; k = 960 / 1920 = 0.5, so
        // the result is 540x960.
        val k = MAX_RING_LONG_EDGE.toFloat() / longEdge
        return maxOf(1, (srcW * k).roundToInt()) to maxOf(1, (srcH * k).roundToInt())
    }

    private fun ensureSwapResources(w: Int, h: Int) {
        if (frameRing != null && swapRingW == w && swapRingH == h) return
        releaseSwapResources() // first configure, or source dims changed
        // At least two layers and at most MAX_RING_LAYERS, whatever the budget returns.
        val budgetL = SwapDelayModel.layersForBudget(w, h).coerceIn(2, MAX_RING_LAYERS)
        frameRing = FrameRing(w, h, budgetL)
        swapTarget = SwapTarget(w, h)
        meltPass = MeltPass(quad!!)
        meltTouch.configureRing(budgetL)
        swapLayers = budgetL
        swapRingW = w
        swapRingH = h
        // For example, 540x960x48 gives 99,532,800 bytes, which is logged as 94MB because integer
        // division truncates.
        val mb = w.toLong() * h * 4L * budgetL / (1024L * 1024L)
        Log.i(TAG, "live-swap ring ${w}x${h}x$budgetL (~${mb}MB)")
    }

    private fun releaseSwapResources() {
        // The early return keeps the per-frame call cheap when nothing is allocated.
        if (frameRing == null && swapTarget == null && meltPass == null) return
        frameRing?.release(); frameRing = null
        swapTarget?.release(); swapTarget = null
        meltPass?.release(); meltPass = null
        meltTouch.releaseRing()
        swapLayers = 0
        swapRingW = 0
        swapRingH = 0
    }

    // --- Lifecycle ---------------------------------------------------------------

    private fun ensureGlObjects() {
        // This is idempotent, because both onInputSurface and onOutputSurface call it and either
        // may come first.
        if (sentinel != null) return
        sentinel = renderThread.eglCore.createPbufferSurface()
        renderThread.eglCore.makeCurrent(sentinel!!)
        quad = QuadGeometry()
        accumulatePass = AccumulatePass(quad!!)
        blitPass = BlitPass(quad!!)
        val out = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, out, 0)
        // The 4096 default is kept if the query returns no positive value.
        if (out[0] > 0) maxTextureSize = out[0]
        deviceCaps.value = DeviceCaps(maxTextureSize = maxTextureSize)
    }

    /** Tear down all GL resources. */
    fun release() {
        renderThread.post {
            // The sentinel is made current first so the GL deletes below act on this context.
            // Outputs and passes are freed before the sentinel itself.
            sentinel?.let { renderThread.eglCore.makeCurrent(it) }
            for (state in outputs.values) {
                renderThread.eglCore.releaseSurface(state.eglSurface)
                state.surfaceOutput.close()
            }
            outputs.clear()
            input?.release(); input = null
            releaseSwapResources()
            accumulation?.release(); accumulation = null
            accumulatePass?.release()
            blitPass?.release()
            quad?.release()
            sentinel?.let { renderThread.eglCore.releaseSurface(it) }
            sentinel = null
            // Observers see null once everything is torn down.
            geometry.value = null
        }
    }

    private companion object {
        private const val TAG = "TimefieldProcessor"

        // Live-swap ring caps. Ring memory = w*h*4B*layers; the layer count
        // comes from SwapDelayModel.layersForBudget, clamped to
        // [2, MAX_RING_LAYERS].
        private const val MAX_RING_LONG_EDGE = 960
        private const val MAX_RING_LAYERS = 48
    }
}
