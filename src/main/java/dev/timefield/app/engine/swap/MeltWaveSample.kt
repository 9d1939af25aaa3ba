package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2

/** A wave as packed in [MeltUniforms] (age already resolved to seconds). */
data class MeltWaveSample(
    val origin: Vec2,
    val ageSeconds: Float,
    val amplitude: Float,
    val speedPerSec: Float,
    val width: Float,
)
