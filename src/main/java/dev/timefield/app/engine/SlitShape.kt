package dev.timefield.app.engine

/**
 * A per-position displacement perpendicular to the slit, where `t` runs along the slit.
 */
sealed interface SlitShape {

    /** Displacement at [t] along the slit. */
    fun displacementAt(t: Float): Float

    /**
     * Upper bound of the absolute displacement.
     */
    fun maxAbsDisplacement(): Float

    /** Straight slit — no displacement. */
    data object None : SlitShape {
        override fun displacementAt(t: Float): Float = 0f
        override fun maxAbsDisplacement(): Float = 0f
    }

    /**
     * One wave sheet. [waveform] shapes the cycle; [depth] is the amplitude; [spatialFreq] scales
     * the position along the slit; [phase] shifts the wave along the slit; [envFalloff] (0..1) how
     * strongly the displacement eases off toward the ends of the sheet's span.
     *
     * [mirrored] folds the wave argument about [center] (`spatialFreq·|t−center| − phase`), so both
     * sides are mirror images. [breathePhase] scales the depth by `(1 + cos 2π·breathePhase) / 2`.
     * [center]/[halfSpan] place this sheet on the slit axis (defaults cover the full slit);
     * [uniformBias] is a constant offset added in `displacementAt`.
     */
    data class Wave(
        val waveform: Waveform,
        val depth: Float,
        val spatialFreq: Float,
        val phase: Float,
        val envFalloff: Float = 0f,
        val mirrored: Boolean = false,
        val breathePhase: Float = 0f,
        val center: Float = 0.5f,
        val halfSpan: Float = 0.5f,
        val uniformBias: Float = 0f,
    ) : SlitShape {
        /**
         * This is a true bound only while waveform.eval stays within [-1, 1] and envFalloff within
         * 0..1. Envelope and breath never exceed 1 then.
         */
        override fun maxAbsDisplacement(): Float = kotlin.math.abs(depth) + kotlin.math.abs(uniformBias)
        /**
         * halfSpan must be non-zero, or u becomes NaN or infinite. Outside the span u clamps to
         * ±1, so the wave continues there with the envelope held at 1 - envFalloff. Example:
         * envFalloff 1 gives 0 at the ends and 1 at the centre.
         */
        override fun displacementAt(t: Float): Float {
            // Local coordinate within the sheet's span: u in [-1,1], 0 at the sheet's center.
            val u = ((t - center) / halfSpan).coerceIn(-1f, 1f)
            // Hann profile over the sheet's span, blended in by envFalloff.
            val envelope = 1f - envFalloff * (1f - 0.5f * (1f + kotlin.math.cos(kotlin.math.PI.toFloat() * u)))
            // The fold is about the sheet's center, so each half is a mirror image.
            val arg = if (mirrored) spatialFreq * kotlin.math.abs(t - center) - phase
                      else spatialFreq * t - phase
            // The breath factor: (1+cos 2πθ)/2 — 1 at θ 0/1, zero mid-loop.
            val breathe = 0.5f * (1f + kotlin.math.cos(2f * kotlin.math.PI.toFloat() * breathePhase))
            // The bias is added after scaling, so envelope and breath never affect it. At
            // breathePhase 0.5 the result is exactly uniformBias.
            return depth * envelope * waveform.eval(arg) * breathe + uniformBias
        }
    }
}
