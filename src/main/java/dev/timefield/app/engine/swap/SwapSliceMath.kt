package dev.timefield.app.engine.swap

import kotlin.math.floor

/**
 * Discrete layer + weight crossfade, pure (no GLES). A fractional delay is
 * realized as the weighted mix of two adjacent whole layers, never a sub-layer
 * blend. [Math.floorMod] keeps every index in `[0, ringSize)`.
 */
object SwapSliceMath {

    /** Two adjacent discrete layer indices + the blend weight between them. */
    data class SliceLayers(val nearLayer: Int, val farLayer: Int, val weight: Float)

    /**
     * Resolve the two discrete layers + weight for along-axis position [alongAxis]
     * — [alongAxis] is clamped to `[0,1]` first. Same branch / clamp contract as
     * `SwapDelayModel.bracketFor`; where both clamped delays coincide the weight
     * is 0.
     */
    fun sliceLayers(u: SwapUniforms, alongAxis: Float): SliceLayers {
        /**
         * This must stay in step with SwapDelayModel.bracketFor, so both paths pick the same
         * layers and weight.
         */
        val a = alongAxis.coerceIn(0f, 1f)
        val ramp = if (u.invert != 0) (1f - a) else a
        val d = u.maxDelayFrames * ramp
        val near = floor(d).toInt()
        val weight = d - near
        /**
         * The bound comes from the uniforms, not from ringSize; SwapUniforms.from keeps the two
         * consistent.
         */
        val nearC = near.coerceIn(0, u.maxRepresentableDelay)
        val farC = (near + 1).coerceIn(0, u.maxRepresentableDelay)
        val w = if (nearC == farC) 0f else weight
        return SliceLayers(
            nearLayer = Math.floorMod(u.head - nearC, u.ringSize),
            farLayer = Math.floorMod(u.head - farC, u.ringSize),
            weight = w,
        )
    }
}
