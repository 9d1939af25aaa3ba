package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2

/**
 * A single frame's immutable shader contract for the Melt backdrop.
 * Built by [MeltTouchField.snapshot]. Wave arrays are a fixed [cap] length (unused lanes are zeroed);
 * [waveCount] says how many are live.
 */
class MeltUniforms(
    val gradient: MeltGradient,
    val focus: MeltFocus,
    /** Max delay offset in frames. */
    val maxDelayFrames: Float,
    /** Ring-buffer capacity in frames. */
    val ringSize: Int,
    /** `ringSize - 1` — the ceiling delay is clamped to. */
    val maxRepresentableDelay: Int,
    val waveDecayTau: Float,
    val waveCount: Int,
    /** Wave origins (UV), ages (s), amplitude (frames), speed (UV/s), width (UV) — index-aligned. */
    val waveOriginX: FloatArray,
    val waveOriginY: FloatArray,
    val waveAgeSeconds: FloatArray,
    val waveAmplitude: FloatArray,
    val waveSpeedPerSec: FloatArray,
    val waveWidth: FloatArray,
) {
    /** Fixed uniform-array length — the wave cap. */
    val cap: Int get() = waveOriginX.size

    /** Only the live waves as ([origin],[ageSeconds],[amplitude],[speedPerSec],[width]) rows. */
    fun activeWaves(): List<MeltWaveSample> = (0 until waveCount).map { i ->
        MeltWaveSample(Vec2(waveOriginX[i], waveOriginY[i]), waveAgeSeconds[i],
            waveAmplitude[i], waveSpeedPerSec[i], waveWidth[i])
    }
}
