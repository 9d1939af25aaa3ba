package dev.timefield.app.engine.slits

/**
 * Destination for finished output frames.
 */
fun interface FrameSink {
    /**
     * index runs from 0 up to outputFrames - 1, in order and once each. pixels is a batch buffer
     * that later batches write into again.
     */
    fun save(
        index: Int,
        pixels: IntArray,
    )
}
