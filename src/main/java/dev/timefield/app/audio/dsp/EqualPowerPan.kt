package dev.timefield.app.audio.dsp

/**
 * Equal-power pan law:
 * `theta = (pan + 1) * pi/4` over `pan ∈ [-1, 1]`, centre `pan = 0` → `cos(pi/4)`
 * ≈ 0.707 per side so perceived loudness is constant across the field. Gains are
 * read from the shared [SineLut] so they stay in the same numeric domain as the
 * per-sample carrier.
 */
object EqualPowerPan {
    /** Left-channel gain: `cos`-as-`sin(theta + pi/2)` with `theta = (pan+1)*pi/4`. */
    fun gainL(pan: Float): Float =
        SineLut.lookup(0.25f + (1f + pan) / 8f)

    /** Right-channel gain: `sin(theta)`. */
    fun gainR(pan: Float): Float =
        SineLut.lookup((1f + pan) / 8f)
}
