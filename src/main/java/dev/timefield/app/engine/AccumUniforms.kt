package dev.timefield.app.engine

/**
 * uniform-пакет шейдеров накопления: per-slot позиции ripple, breathe и global_bias.
 */
data class AccumUniforms(
    val origin: Vec2,
    val normal: Vec2,
    val frontCount: Int,
    val prevS: List<Float>,
    val currS: List<Float>,
    val sourceS: List<Float>,
    val slitWidth: Float,
    val slitSoftness: Float = 0f,
    val compositeMode: Int,
    val opacity: Float,
    val wedgeActive: Boolean,
    val oldOrigin: Vec2,
    val oldNormal: Vec2,
    val wedgeOldS: List<Float>,
    val frontSide: List<Int>,
    val tangent: Vec2 = Vec2(0f, 1f),
    val prevWaveform: Int = -1, // WAVEFORM_NONE / SINE=0 / TRIANGLE=1 / SAW=2
    val prevDepth: Float = 0f,
    val prevSpatialFreq: Float = 0f,
    val prevPhase: Float = 0f,
    val currWaveform: Int = -1, // то же для текущего семейства
    val currDepth: Float = 0f,
    val currSpatialFreq: Float = 0f,
    val currPhase: Float = 0f,
    val prevEnvFalloff: Float = 0f,
    val prevMirrored: Int = 0, // 0/1 — повторить фигуру зеркально на вторую половину
    val prevBreathePhase: Float = 0f, // фаза пульсации глубины ripple
    val prevCenter: Float = 0.5f, // центр ripple/envelope по s
    val prevHalfSpan: Float = 0.5f, // полуширина ripple по s
    val currEnvFalloff: Float = 0f,
    val currMirrored: Int = 0,
    val currBreathePhase: Float = 0f,
    val currCenter: Float = 0.5f,
    val currHalfSpan: Float = 0.5f,
    val prevBias: Float = 0f, // глобальный сдвиг поля
    val currBias: Float = 0f,
) {
    /**
     * Codes for prevWaveform and currWaveform; they are plain Ints, so renumbering one changes the
     * meaning of every value already passed in those fields.
     */
    companion object {
        /**
         * Equals the default of both waveform fields, so an instance built without them carries no
         * waveform for either family.
         */
        const val WAVEFORM_NONE = -1
        const val WAVEFORM_SINE = 0
        const val WAVEFORM_TRIANGLE = 1
        const val WAVEFORM_SAW = 2
    }
}
