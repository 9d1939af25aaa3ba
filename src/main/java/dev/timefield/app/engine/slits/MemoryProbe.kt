package dev.timefield.app.engine.slits

/**
 * Reports how many bytes a batch may claim, read fresh each time it is needed.
 */
fun interface MemoryProbe {
    /**
     * Read once per buffer allocation. A value below the reserve still yields a batch of one
     * frame.
     */
    fun availableBytes(): Long
}
