package dev.timefield.app.camera

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

/** A single background HandlerThread exposed as an [Executor]; started on construction and
 *  stopped with [quit].
 */
class AnalyzerThread(name: String = "timefield-sonify-analysis") {
    private val thread = HandlerThread(name).apply { start() }
    private val handler = Handler(thread.looper)
    /** Dispatches work onto [thread]. */
    val executor: Executor = Executor { r -> handler.post(r) }
    /**
     * quitSafely lets messages that are already due finish; later ones are discarded.
     */
    fun quit() { thread.quitSafely() }
}
