package dev.timefield.app.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.os.Handler
import android.view.Surface

/**
 * The camera's input: an external-OES texture behind a [SurfaceTexture] of the camera's
 * [width] x [height], and the [surface] handed to CameraX. Each new camera frame calls
 * [onFrame] on [handler]'s thread (the render thread); [latch] then makes it the texture's
 * content. Create, latch and release with the GL context current.
 */
class CameraInputTexture(
    width: Int,
    height: Int,
    handler: Handler,
    onFrame: () -> Unit,
) {
    private val tex = IntArray(1)
    private val surfaceTexture: SurfaceTexture
    val surface: Surface

    /** The latched frame's texture transform (column-major), updated by [latch]. */
    val texMatrix = FloatArray(16)

    /** True once [release] ran; a frame callback still queued must not latch then. */
    var released: Boolean = false
        private set

    init {
        GLES30.glGenTextures(1, tex, 0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        // External textures allow only LINEAR/NEAREST filtering and CLAMP_TO_EDGE wrapping.
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        surfaceTexture = SurfaceTexture(tex[0])
        // The producer's buffers take this size; CameraX asked for exactly this resolution.
        surfaceTexture.setDefaultBufferSize(width, height)
        surfaceTexture.setOnFrameAvailableListener({ onFrame() }, handler)
        surface = Surface(surfaceTexture)
    }

    /** Texture id of the external-OES camera texture. */
    val texId: Int get() = tex[0]

    /**
     * Makes the newest camera frame the texture's content, refreshes [texMatrix] and returns the
     * frame's timestamp in nanoseconds.
     */
    fun latch(): Long {
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(texMatrix)
        return surfaceTexture.timestamp
    }

    fun release() {
        if (released) return
        released = true
        surfaceTexture.setOnFrameAvailableListener(null)
        surface.release()
        surfaceTexture.release()
        GLES30.glDeleteTextures(1, tex, 0)
    }
}
