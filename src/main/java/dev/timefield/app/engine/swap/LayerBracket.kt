package dev.timefield.app.engine.swap

/**
 * The two ring layers bracketing a pixel's delay and the blend weight between them.
 */
data class LayerBracket(
    /** Ring layer for the whole-frame part of the delay. */
    val nearLayer: Int,
    /** Ring layer one frame older; the blend partner. */
    val farLayer: Int,
    /** Blend weight toward [farLayer]; 0 when both delays clamp together. */
    val weight: Float,
)
