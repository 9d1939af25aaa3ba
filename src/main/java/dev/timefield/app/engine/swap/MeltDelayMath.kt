package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Pure melt-delay math.
 *
 * Three motifs, all sharing the same Float delay field:
 *  1. Gradient slit-scan [gradientDelay]: perpendicular bands read progressively
 *     older ring layers.
 *  2. Focal melt [focalDelay]: radial delay around one point.
 *  3. Wavefield sum [waveDelay]: every active wave is a ring travelling outward
 *     from its origin at a constant speed; each adds pulse × decay to the delay
 *     at any pixel.
 *
 * Only layer indices and blend weights leave this object.
 */
object MeltDelayMath {

    /**
     * Gradient slit-scan delay in frames: which perpendicular band p falls in,
     * times the per-slice temporal offset, clamped to [0, maxRepresentableDelay].
     */
    fun gradientDelay(gradient: MeltGradient, maxDelayFrames: Float, maxRepresentableDelay: Int, p: Vec2): Float {
        // Projects p onto the direction about the centre (0.5, 0.5). For direction (0, 1), t
        // equals p.y. A zero direction gives t = 0.5 everywhere.
        val t = (p.x - 0.5f) * gradient.direction.x +
            (p.y - 0.5f) * gradient.direction.y + 0.5f
        // The floor keeps t / slice finite and the number of bands bounded.
        val slice = gradient.sliceSize.coerceAtLeast(MeltGradient.MIN_SLICE_SIZE)
        val sliceIndex = floor(t / slice)
        // With offsetPerSlice 0.5, maxDelayFrames 60 and slice 0.25, each band is 7.5 frames
        // older. At t = 0.6 the band is 2, giving 15 frames. Negative bands clamp to 0.
        val offsetFrames = gradient.offsetPerSlice * maxDelayFrames * slice
        return (sliceIndex * offsetFrames).coerceIn(0f, maxRepresentableDelay.toFloat())
    }

    /**
     * Focal melt delay in frames: distance from the focus point × depth ×
     * maxDelayFrames; 0 when the focus is inactive.
     */
    fun focalDelay(focus: MeltFocus, maxDelayFrames: Float, p: Vec2): Float {
        if (!focus.active) return 0f
        val dx = p.x - focus.position.x
        val dy = p.y - focus.position.y
        // This value is unclamped here; totalDelay caps the sum.
        return focus.depth * sqrt(dx * dx + dy * dy) * maxDelayFrames
    }

    /** Half-cosine pulse: exactly 1 at x = 0, smoothly 0 at |x| ≥ 1. */
    fun pulse(x: Float): Float = if (abs(x) >= 1f) 0f else 0.5f * (1f + cos(PI.toFloat() * x))

    /** Wave amplitude envelope: 1 at age 0, negative ages treated as 0. */
    fun waveDecay(ageSeconds: Float, tau: Float): Float =
        exp(-(if (ageSeconds < 0f) 0f else ageSeconds) / tau)

    /** One wave's delay at p: pulse concentrated on the expanding ring front. */
    fun waveDelay(sample: MeltWaveSample, tau: Float, p: Vec2): Float {
        // With a negative age clamped to 0, the ring radius is never negative.
        val age = if (sample.ageSeconds < 0f) 0f else sample.ageSeconds
        val front = sample.speedPerSec * age // ring radius, p-space units
        val dx = p.x - sample.origin.x
        val dy = p.y - sample.origin.y
        val distance = sqrt(dx * dx + dy * dy)
        return sample.amplitude * waveDecay(age, tau) * pulse((distance - front) / sample.width)
    }

    /**
     * Composed delay in frames at p: gradient slit-scan + focal melt
     * + the wavefield sum, floored at 0 and ceilinged at
     * [MeltUniforms.maxRepresentableDelay].
     */
    fun totalDelay(u: MeltUniforms, p: Vec2): Float {
        var delay = gradientDelay(u.gradient, u.maxDelayFrames, u.maxRepresentableDelay, p) +
            focalDelay(u.focus, u.maxDelayFrames, p)
        // This uses the same formula as waveDelay, read from the parallel per-wave arrays. Only
        // the first waveCount entries count.
        for (i in 0 until u.waveCount) {
            val age = if (u.waveAgeSeconds[i] < 0f) 0f else u.waveAgeSeconds[i]
            val front = u.waveSpeedPerSec[i] * age
            val dx = p.x - u.waveOriginX[i]
            val dy = p.y - u.waveOriginY[i]
            val distance = sqrt(dx * dx + dy * dy)
            delay += u.waveAmplitude[i] * waveDecay(age, u.waveDecayTau) *
                pulse((distance - front) / u.waveWidth[i])
        }
        // Focal and wave terms are unclamped, so the sum is capped once here.
        return delay.coerceIn(0f, u.maxRepresentableDelay.toFloat())
    }

    /**
     * The bracketing ring layers for p, relative to [head]: delay 0 maps to
     * the head layer.
     */
    fun sliceLayers(u: MeltUniforms, p: Vec2, head: Int): LayerBracket {
        val delay = totalDelay(u, p)
        // With delay 3.4, head 5 and ringSize 8, l0 is 3 and l1 is 4. The near layer is 2, the far
        // layer is 1 and the weight is 0.4.
        val d0 = floor(delay).toInt()
        val f = delay - d0
        val l0 = d0.coerceIn(0, u.maxRepresentableDelay)
        // At the maximum delay both layers clamp to the same value, so the weight drops to 0.
        val l1 = (d0 + 1).coerceIn(0, u.maxRepresentableDelay)
        return LayerBracket(
            nearLayer = Math.floorMod(head - l0, u.ringSize),
            farLayer = Math.floorMod(head - l1, u.ringSize),
            weight = if (l0 == l1) 0f else f,
        )
    }
}
