package dev.timefield.app.engine

/**
 * Receives the background lock state.
 */
interface BackgroundLockSink {
    /**
     * Called with each new lock state; true means locked.
     */
    fun setBackgroundLock(locked: Boolean)
}
