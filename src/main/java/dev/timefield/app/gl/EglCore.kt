package dev.timefield.app.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.util.Log
import android.view.Surface

/**
 * The one EGL display + GLES 3 context the render thread draws with, and the surfaces it draws
 * into: a 1x1 pbuffer (the sentinel that keeps a context current without outputs) and one window
 * surface per output. Create, use and release it on the GL thread only.
 *
 * The config is RGBA8888 and, where the device offers one, `EGL_RECORDABLE_ANDROID`, so a video
 * encoder's input surface can be a window surface of the same context.
 */
class EglCore {
    private companion object {
        const val TAG = "EglCore"
    }

    val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private val context: EGLContext

    /** True when the chosen config can feed a MediaCodec input surface. */
    val isRecordable: Boolean

    init {
        check(display != EGL14.EGL_NO_DISPLAY) { "eglGetDisplay failed" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        // A recordable config is preferred; without one the preview still works and only the
        // encoder surface may fail (the processor logs that case).
        val recordable = chooseConfig(recordable = true)
        isRecordable = recordable != null
        config = recordable ?: chooseConfig(recordable = false)
            ?: error("No RGBA8888 ES3 EGLConfig")
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) {
            "eglCreateContext failed: 0x${Integer.toHexString(EGL14.eglGetError())}"
        }
        Log.i(TAG, "EGL ${version[0]}.${version[1]} context ready (recordable=$isRecordable)")
    }

    private fun chooseConfig(recordable: Boolean): EGLConfig? {
        val attribs = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
        )
        if (recordable) attribs += listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1)
        attribs += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val ok = EGL14.eglChooseConfig(
            display, attribs.toIntArray(), 0, configs, 0, configs.size, count, 0,
        )
        return if (ok && count[0] > 0) configs[0] else null
    }

    /** A window surface drawing into [surface] (the preview or the encoder input). */
    fun createWindowSurface(surface: Surface): EGLSurface {
        val egl = EGL14.eglCreateWindowSurface(
            display, config, surface, intArrayOf(EGL14.EGL_NONE), 0,
        )
        check(egl != null && egl != EGL14.EGL_NO_SURFACE) {
            "eglCreateWindowSurface failed: 0x${Integer.toHexString(EGL14.eglGetError())}"
        }
        return egl
    }

    /** A 1x1 offscreen surface, so the context can be current while no output exists. */
    fun createPbufferSurface(): EGLSurface {
        val egl = EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        check(egl != null && egl != EGL14.EGL_NO_SURFACE) {
            "eglCreatePbufferSurface failed: 0x${Integer.toHexString(EGL14.eglGetError())}"
        }
        return egl
    }

    /** Binds the context to [surface] for both drawing and reading. */
    fun makeCurrent(surface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) {
            "eglMakeCurrent failed: 0x${Integer.toHexString(EGL14.eglGetError())}"
        }
    }

    /** Posts [surface]'s back buffer; false when EGL refused (e.g. the consumer went away). */
    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(display, surface)

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(display, surface)
    }

    /** Destroys the context and terminates the display. No surface may be used afterwards. */
    fun release() {
        EGL14.eglMakeCurrent(
            display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT,
        )
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
    }
}
