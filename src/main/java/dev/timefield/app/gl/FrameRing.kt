package dev.timefield.app.gl

import android.opengl.GLES30
import android.util.Log
import dev.timefield.app.BuildConfig

/**
 * GL-side wrapper around a `GL_TEXTURE_2D_ARRAY` history ring with an FBO that
 * can render into "the slot under the cursor."
 *
 * One texture array stores [layers] W x H RGBA planes. A separate FBO holds the
 * currently-bound layer; calling [advanceAndBindHead] re-targets the FBO so the
 * next render pass writes into the slot under the cursor instead of allocating a
 * new color attachment.
 *
 * @param layers number of slots; must be >= 1.
 */
class FrameRing(
    val width: Int,
    val height: Int,
    val layers: Int,
) {
    private companion object {
        const val TAG = "FrameRing"
    }

    init {
        // A layer count of zero would make floorMod in advanceAndBindHead divide by zero, and
        // glTexStorage3D needs a depth of at least 1.
        require(layers >= 1) { "layers must be >= 1, was $layers" }
    }

    private val tex = IntArray(1)
    private val fbo = IntArray(1)

    /** Monotonic write cursor; `Math.floorMod(head, layers)` is the live slot index. */
    var head: Int = -1
        /**
         * Starts at -1 so that the first advanceAndBindHead writes slot 0.
         */
        private set

    init {
        // 1. Allocate the 2D-array texture. Immutable storage; (width, height, layers).
        GLES30.glGenTextures(1, tex, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, tex[0])
        GLES30.glTexStorage3D(
            GLES30.GL_TEXTURE_2D_ARRAY,
            /* levels = */ 1,
            GLES30.GL_RGBA8,
            width,
            height,
            layers,
        )
        // LINEAR (not NEAREST) for any layer sampleable by a LINEAR-delay consumer
        // (SwapPass/MeltPass blend two slots via mix). All layers follow this policy
        // so writers never need to branch on this texture's filter mode.
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D_ARRAY,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D_ARRAY,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D_ARRAY,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D_ARRAY,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE,
        )
        // The error check runs only in debug builds. Release builds never call glGetError here.
        if (BuildConfig.DEBUG) checkGlError("FrameRing alloc ${width}x${height}x$layers")

        // Clear every layer to opaque black so a cold SWAP read at (head - delay) where
        // delay > framesRecorded returns black rather than VRAM garbage. glTexStorage3D
        // leaves storage uninitialized.
        GLES30.glGenFramebuffers(1, fbo, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        // glClear affects only the attached layer, so each layer is attached in turn and cleared
        // separately.
        for (layer in 0 until layers) {
            GLES30.glFramebufferTextureLayer(
                GLES30.GL_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                tex[0],
                /* level = */ 0,
                layer,
            )
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        }
        // Unbind so later draws don't land in the last cleared layer.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        if (BuildConfig.DEBUG) checkGlError("FrameRing clear layers")
    }

    /** Texture id of the ring; bound to `GL_TEXTURE_2D_ARRAY` for shader reads. */
    val texId: Int get() = tex[0]

    /**
     * Advance the write cursor by one frame and re-target the FBO so the next
     * draw writes into the slot under the new head. Also sets the viewport to
     * the ring's size.
     */
    fun advanceAndBindHead() {
        head += 1
        // floorMod keeps the slot in [0, layers) even when head is negative. With layers = 4, head
        // 0..5 maps to slots 0,1,2,3,0,1.
        val layer = Math.floorMod(head, layers)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
        GLES30.glFramebufferTextureLayer(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            tex[0],
            /* level = */ 0,
            layer,
        )
        // This check runs in every build, and an incomplete framebuffer throws
        // IllegalStateException.
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        check(status == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            "FrameRing FBO incomplete (layer=$layer)"
        }
        // The ring size can differ from the surface size, so the viewport must match the ring
        // before drawing.
        GLES30.glViewport(0, 0, width, height)
    }

    /** Release GL objects. Call from the GL thread before context destruction. */
    fun release() {
        GLES30.glDeleteFramebuffers(1, fbo, 0)
        GLES30.glDeleteTextures(1, tex, 0)
    }

    private fun checkGlError(where: String) {
        val err = GLES30.glGetError()
        if (err != GLES30.GL_NO_ERROR) {
            Log.e(TAG, "GL error 0x${Integer.toHexString(err)} at $where")
        }
    }
}
