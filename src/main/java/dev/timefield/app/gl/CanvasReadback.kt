package dev.timefield.app.gl

import android.opengl.GLES30
import dev.timefield.app.capture.CapturedCanvas
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the accumulation canvas's read side back to the CPU as a [CapturedCanvas]. Rows come out
 * as GL stores them, bottom row first; the still writer flips them upright and forces alpha.
 * Render-thread only, with the context current.
 */
object CanvasReadback {

    fun read(acc: AccumulationTarget): CapturedCanvas {
        val w = acc.width
        val h = acc.height
        // A throwaway framebuffer attaches the read texture, so the canvas's own write side and
        // its ping-pong state stay untouched.
        val fbo = IntArray(1)
        GLES30.glGenFramebuffers(1, fbo, 0)
        try {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D,
                acc.readTex, 0,
            )
            check(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) {
                "CanvasReadback FBO incomplete"
            }
            // RGBA rows of w*4 bytes are always 4-aligned, so the default pack alignment leaves no
            // padding and the buffer is exactly w*h*4.
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            val rgba = ByteArray(w * h * 4)
            buf.rewind()
            buf.get(rgba)
            return CapturedCanvas(w, h, rgba)
        } finally {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            GLES30.glDeleteFramebuffers(1, fbo, 0)
        }
    }
}
