package dev.timefield.app.gl

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Owns one [HandlerThread] that hosts the GL context. All GL calls (including ring
 * allocation, FBO creation, and pipeline teardown) must run on this thread.
 */
class RenderThread {
    /**
     * The shared GL context, created on this thread by [start]. Uninitialized until
     * [start] completes.
     */
    lateinit var eglCore: EglCore
        private set

    /**
     * The thread starts at construction, so handler and executor accept work before start() is
     * called.
     */
    private val thread = HandlerThread("timefield-gl").apply { start() }
    val handler: Handler = Handler(thread.looper)
    val executor: Executor = Executor { r -> handler.post(r) }

    /**
     * Block until the GL thread has created the shared [EglCore] context, so [eglCore]
     * is safe to read afterwards. Runs the create on the GL thread itself so the GL
     * context binds there.
     */
    fun start() {
        val latch = CountDownLatch(1)
        handler.post {
            eglCore = EglCore()
            latch.countDown()
        }
        // This blocks the caller until the context exists. Calling start() on the GL thread itself
        // would deadlock, because the posted task could never run.
        latch.await()
    }

    fun post(task: () -> Unit) {
        handler.post { task() }
    }

    fun quit() {
        // Orderly GL shutdown: release the shared EglCore on the GL thread itself,
        // then retire the looper and join it. `quitSafely` finishes queued work
        // before stopping; the join waits at most 2s.
        handler.post { eglCore.release() }
        thread.quitSafely()
        // join returns after 2s even if the thread is still running.
        thread.join(2_000)
    }
}
