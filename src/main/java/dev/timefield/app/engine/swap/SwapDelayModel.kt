package dev.timefield.app.engine.swap

import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitDirection
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Axis-dependent delay-map factory: "direction × intensity →
 * `maxDelay` + ring size". Pure — no Android, no GLES.
 *
 * Convention:
 *  - `a` is the clamped along-axis position in `[0,1]`.
 *  - `invertEffect` FALSE ⇒ mapping `delay = a * maxDelay`: `a = 0` shows the
 *    live head, `a = 1` shows the oldest layers.
 *  - `invertEffect` TRUE ⇒ mapping `delay = (1 - a) * maxDelay`: `a = 0` shows
 *    the oldest layers, `a = 1` shows the live head.
 *
 * Samples are taken at the layer level: no interpolation / flow / morph, only a
 * discrete-layer crossfade (two layer indices + a weight). This model computes
 * the layer indices / bracket weight; [SwapUniforms] carries it to the GLES pass.
 *
 * @property direction pan direction (axis + invert semantics).
 * @property maxDelayFrames far-side delay, in whole captured frames (>= 0).
 * @property ringSize depth of the frame-history ring (>= 1). The maximum
 *   representable delay is `ringSize - 1` (see [maxRepresentableDelay]).
 */
data class SwapDelayModel(
    val direction: SlitDirection,
    val maxDelayFrames: Int,
    val ringSize: Int,
) {
    /** The pan orientation, taken from [SlitDirection]. */
    val axis: SlitAxis get() = direction.axis

    /** Whether the delay ramp is inverted. Delegates to the pan direction. */
    val invert: Boolean get() = direction.invertEffect

    /** Largest delay a `ringSize`-deep history can hold: `ringSize - 1`. */
    val maxRepresentableDelay: Int get() = ringSize - 1

    /**
     * ringSize >= 1 keeps every floorMod divisor non-zero and maxRepresentableDelay >= 0.
     * maxDelayFrames may exceed ringSize - 1; delay and bracketFor clamp it.
     */
    init {
        require(ringSize >= 1) { "ringSize must be >= 1, was $ringSize" }
        require(maxDelayFrames >= 0) { "maxDelayFrames must be >= 0, was $maxDelayFrames" }
    }

    /**
     * Continuous (un-snapped) delay for an along-axis position, before
     * representability clamping. [alongAxis] is clamped to `[0,1]`.
     */
    fun delayFrames(alongAxis: Float): Float {
        // Positions outside [0,1] pin to the end delays rather than extrapolating past them.
        val a = alongAxis.coerceIn(0f, 1f)
        val ramp = if (invert) (1f - a) else a
        return maxDelayFrames * ramp
    }

    /**
     * Discrete delay, in whole frames, for an along-axis position — [delayFrames]
     * rounded to the nearest frame and clamped to `[0, maxRepresentableDelay]`.
     */
    fun delay(alongAxis: Float): Int =
        delayFrames(alongAxis).roundToInt().coerceIn(0, maxRepresentableDelay)

    /**
     * Single layer index for an along-axis position: `head - delay`, wrapped
     * into `[0, ringSize)` via [Math.floorMod].
     */
    fun layerFor(alongAxis: Float, head: Int): Int =
        Math.floorMod(head - delay(alongAxis), ringSize)

    /**
     * The crossfade bracket for an along-axis position: the two frame
     * layers ([LayerBracket.nearLayer], [LayerBracket.farLayer]) to sample and the
     * blend [LayerBracket.weight] between them. Both delays are clamped to
     * `[0, maxRepresentableDelay]`; where that makes them equal the weight is 0.
     */
    fun bracketFor(alongAxis: Float, head: Int): LayerBracket {
        // Example: maxDelayFrames 5 at a = 0.5 gives d = 2.5, so near 2, far 3, weight 0.5. With
        // ringSize 3 the far delay clamps to 2, equals near, and the weight drops to 0.
        val d = delayFrames(alongAxis)
        val near = floor(d).toInt()
        // d is never negative, so weight stays in [0,1).
        val weight = d - near
        val nearClamped = near.coerceIn(0, maxRepresentableDelay)
        val farClamped = (near + 1).coerceIn(0, maxRepresentableDelay)
        // Both delays clamped onto the same layer: nothing to blend.
        val w = if (nearClamped == farClamped) 0f else weight
        // floorMod wraps head - delay into the ring even when it goes negative. Example: head 1,
        // delay 3, ringSize 8 gives layer 6.
        return LayerBracket(
            nearLayer = Math.floorMod(head - nearClamped, ringSize),
            farLayer = Math.floorMod(head - farClamped, ringSize),
            weight = w,
        )
    }

    companion object {
        /** Ring depth needed to hold a delay of [maxDelayFrames]: `maxDelayFrames + 1`. */
        fun requiredLayers(maxDelayFrames: Int): Int = maxDelayFrames + 1

        /** Capture-window length in frames — exactly `ringSize`. */
        fun windowFrames(ringSize: Int): Int = ringSize

        /** Window length in seconds at a given fps: `ringSize / fps`. */
        fun windowSeconds(ringSize: Int, fps: Float): Float = ringSize.toFloat() / fps

        /**
         * Largest `ringSize` whose `ringSize x w x h` RGBA8 history fits within
         * [capBytes] — by default **96 MiB = 96 * 1024 * 1024 bytes**.
         */
        fun layersForBudget(width: Int, height: Int, capBytes: Long = 96L * 1024L * 1024L): Int {
            // Widening to Long before multiplying avoids Int overflow. Example: 1920 x 1080 x 4 =
            // 8,294,400 bytes, so 96 MiB holds 12 layers. A zero width or height divides by zero,
            // and a result of 0 means not even one layer fits.
            val bytesPerLayer = width.toLong() * height.toLong() * 4L
            return (capBytes / bytesPerLayer).toInt()
        }

        /**
         * Builds a model whose far-side delay is [intensity] (clamped to `[0,1]`)
         * scaled to `ringSize - 1`, rounded to whole frames.
         */
        fun forIntensity(
            direction: SlitDirection,
            intensity: Float,
            ringSize: Int,
        ): SwapDelayModel {
            // ringSize must be >= 1. Otherwise coerceIn gets an empty range and throws before the
            // constructor check runs. Example: intensity 0.5 with ringSize 10 gives 4.5, which
            // rounds to 5.
            val maxRepresentable = ringSize - 1
            val maxDelay = (intensity.coerceIn(0f, 1f) * maxRepresentable)
                .roundToInt()
                .coerceIn(0, maxRepresentable)
            return SwapDelayModel(direction = direction, maxDelayFrames = maxDelay, ringSize = ringSize)
        }
    }
}
