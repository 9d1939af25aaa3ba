package dev.timefield.app.engine

/**
 * Per-frame sweep tuple: `prevS → currS` is this frame's *new* strip in the leading direction.
 */
data class FrontSweep(
    val prevS: Float, val currS: Float, val direction: Float, val progress: Float, val done: Boolean,
)
