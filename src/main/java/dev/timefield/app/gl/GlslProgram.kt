/*
 * Compiles the vertex and fragment sources into shader objects, links them into one GL program,
 * and exposes its id for binding and uniform lookup. Any compile or link failure throws
 * IllegalStateException through check, with the GL info log in the message. Construct, use and
 * release it on the thread that holds the current GL context.
 */
package dev.timefield.app.gl

import android.opengl.GLES30
import android.util.Log
import dev.timefield.app.BuildConfig

/** Minimal vertex+fragment GL program wrapper. Throws [IllegalStateException] on link/compile failure. */
class GlslProgram(vertexSrc: String, fragmentSrc: String) {
    private companion object {
        const val TAG = "GlslProgram"
    }

    val id: Int

    init {
        val vs = compile(GLES30.GL_VERTEX_SHADER, vertexSrc)
        val fs = compile(GLES30.GL_FRAGMENT_SHADER, fragmentSrc)
        id = GLES30.glCreateProgram().also {
            GLES30.glAttachShader(it, vs)
            GLES30.glAttachShader(it, fs)
            GLES30.glLinkProgram(it)
            val link = IntArray(1)
            GLES30.glGetProgramiv(it, GLES30.GL_LINK_STATUS, link, 0)
            check(link[0] == GLES30.GL_TRUE) { "Program link failed: ${GLES30.glGetProgramInfoLog(it)}" }
        }
        // GL only flags these shaders for deletion while they stay attached; it frees them when
        // the program itself is deleted in release.
        GLES30.glDeleteShader(vs)
        GLES30.glDeleteShader(fs)
    }

    private fun compile(type: Int, src: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, src)
        GLES30.glCompileShader(s)
        val compile = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, compile, 0)
        check(compile[0] == GLES30.GL_TRUE) {
            "Shader compile failed (type=$type): ${GLES30.glGetShaderInfoLog(s)}\n$src"
        }
        return s
    }

    fun use() {
        GLES30.glUseProgram(id)
    }

    /**
     * Returns -1 for a missing or optimized-out uniform, and GL ignores uniform uploads to -1, so
     * a typo fails silently outside debug builds.
     */
    fun uniformLocation(name: String): Int = GLES30.glGetUniformLocation(id, name).also { loc ->
        if (BuildConfig.DEBUG && loc == -1) Log.w(
            TAG,
            "uniformLocation: '$name' not found in program $id " +
                "(mistyped or optimized-out uniform)",
        )
    }

    fun release() {
        GLES30.glDeleteProgram(id)
    }
}
