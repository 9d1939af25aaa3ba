package dev.timefield.app.engine

/**
 * Packed shape parameters with named fields. [NONE] (waveform -1) stands for no shape.
 */
internal class ShapeParams(
    val waveform: Int,
    val depth: Float,
    val spatialFreq: Float,
    val phase: Float,
    val envFalloff: Float,
    val mirrored: Int,
    val breathePhase: Float,
    val center: Float,
    val halfSpan: Float,
    val bias: Float,
) {
    /**
     * Waveform -1 marks "no shape". Centre 0.5 and half-span 0.5 match SlitShape.Wave's full-slit
     * defaults.
     */
    companion object { val NONE = ShapeParams(AccumUniforms.WAVEFORM_NONE, 0f, 0f, 0f, 0f, 0, 0f, 0.5f, 0.5f, 0f) }
}
