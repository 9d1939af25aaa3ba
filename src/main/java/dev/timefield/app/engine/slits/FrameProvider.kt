package dev.timefield.app.engine.slits

/**
 * Source frames as packed pixel arrays, indexed in input order.
 */
interface FrameProvider {
    val width: Int

    val height: Int

    /**
     * Used as inputFrames, and reverse reads map position p to frameCount - 1 - p.
     */
    val frameCount: Int

    /**
     * Positions the decoder at [index] before frames are read from there on.
     */
    fun seek(index: Int)

    /**
     * The pixels of the frame at [index].
     */
    fun frameAt(index: Int): IntArray
}
