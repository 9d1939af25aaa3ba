package dev.timefield.app.gl

import android.opengl.GLES30.*

/**
 * The accumulation canvas: a ping-pong pair of RGBA8 textures, each with its own framebuffer.
 * One is the read side ([readTex], what the canvas shows and the next pass samples), the other
 * the write side ([bindForWrite]). [swap] exchanges the roles after a pass has written, because
 * GLES cannot sample and render the same texture in one draw.
 */
class AccumulationTarget(val width: Int, val height: Int) {
    private val tex = IntArray(2)
    private val fbo = IntArray(2)

    /** Index of the read side in [tex]/[fbo]; the write side is the other one. */
    private var read = 0

    init {
        glGenTextures(2, tex, 0)
        for (t in tex) {
            glBindTexture(GL_TEXTURE_2D, t)
            // Single-level immutable storage, so the min filter must not use mipmaps.
            glTexStorage2D(GL_TEXTURE_2D, 1, GL_RGBA8, width, height)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        }
        glBindTexture(GL_TEXTURE_2D, 0)
        glGenFramebuffers(2, fbo, 0)
        for (i in 0..1) {
            glBindFramebuffer(GL_FRAMEBUFFER, fbo[i])
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex[i], 0)
        }
        // Storage starts undefined; a fresh canvas is cleared like a new run's.
        clearBoth()
    }

    /** Texture id of the read side. */
    val readTex: Int get() = tex[read]

    /**
     * Binds the write side's framebuffer and sets the viewport to the canvas size. An incomplete
     * framebuffer throws IllegalStateException rather than drawing nowhere.
     */
    fun bindForWrite() {
        glBindFramebuffer(GL_FRAMEBUFFER, fbo[1 - read])
        check(glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            "AccumulationTarget FBO incomplete"
        }
        glViewport(0, 0, width, height)
    }

    /** The side just written becomes the read side. */
    fun swap() {
        read = 1 - read
    }

    /**
     * Clears both sides to black with alpha 0, the accumulation shader's mark for an unwritten
     * pixel (its first write replaces whatever the composite mode), and leaves the default
     * framebuffer bound.
     */
    fun clearBoth() {
        glClearColor(0f, 0f, 0f, 0f)
        for (f in fbo) {
            glBindFramebuffer(GL_FRAMEBUFFER, f)
            glViewport(0, 0, width, height)
            glClear(GL_COLOR_BUFFER_BIT)
        }
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    fun release() {
        glDeleteFramebuffers(2, fbo, 0)
        glDeleteTextures(2, tex, 0)
    }
}
