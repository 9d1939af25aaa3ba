package dev.timefield.app.engine.swap

import dev.timefield.app.engine.slits.SlitAxis

/**
 * Typed, shader-ready marshal form of [SwapDelayModel]. It carries the resolved
 * values the shader needs, as plain integers.
 *
 * @property axisCode `1` = axis **Y**, `0` = any other axis.
 * @property invert `1` = inverted delay ramp, `0` = normal.
 * @property maxDelayFrames far-side delay, frames.
 * @property ringSize depth of the frame-history ring.
 * @property maxRepresentableDelay `ringSize - 1`, the upper bound of
 *   [SwapDelayModel.delay]'s clamp.
 * @property head current head slot of the ring; delay 0 maps to this layer.
 */
data class SwapUniforms(
    val axisCode: Int,
    val invert: Int,
    val maxDelayFrames: Int,
    val ringSize: Int,
    val maxRepresentableDelay: Int,
    val head: Int,
) {
    /**
     * head is passed through unwrapped; floorMod at the point of use brings any Int into range.
     * axisCode only tells Y apart, so every other axis shares code 0.
     */
    companion object {
        /**
         * Marshal a [model] + the ring's current [head] slot into integer form
         * (booleans as 1/0).
         */
        fun from(model: SwapDelayModel, head: Int): SwapUniforms = SwapUniforms(
            axisCode = if (model.axis == SlitAxis.Y) 1 else 0,
            invert = if (model.invert) 1 else 0,
            maxDelayFrames = model.maxDelayFrames,
            ringSize = model.ringSize,
            maxRepresentableDelay = model.maxRepresentableDelay,
            head = head,
        )
    }
}
