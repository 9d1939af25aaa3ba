/*
 * Allocates a fixed-size RGBA8 texture and a framebuffer. bindForWrite attaches the texture and
 * sets the viewport so a pass renders into it, and texId exposes the texture for a later pass to
 * sample. Every call needs a current GL context.
 */
package dev.timefield.app.gl

import android.opengl.GLES30.*

/** An intermediate RGBA8 render target (texture + framebuffer) for multi-pass ping-pong. */
class SwapTarget(val width: Int, val height: Int) {
    private val tex = IntArray(1)
    private val fbo = IntArray(1)

    init {
        glGenTextures(1, tex, 0)
        glBindTexture(GL_TEXTURE_2D, tex[0])
        glTexStorage2D(GL_TEXTURE_2D, 1, GL_RGBA8, width, height)
        // Only one level is allocated, so the minifying filter must not use mipmaps or sampling
        // fails.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        glGenFramebuffers(1, fbo, 0)
    }

    val texId: Int get() = tex[0]

    fun bindForWrite() {
        glBindFramebuffer(GL_FRAMEBUFFER, fbo[0])
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex[0], 0)
        // Throws IllegalStateException before any drawing if the attachment is unusable.
        check(glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) { "SwapTarget FBO incomplete" }
        glViewport(0, 0, width, height)
    }

    fun release() {
        glDeleteFramebuffers(1, fbo, 0)
        glDeleteTextures(1, tex, 0)
    }
}
