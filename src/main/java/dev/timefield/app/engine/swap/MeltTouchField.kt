package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor

/**
 * The sim-side temporal model behind the Melt backdrop.
 *
 * It integrates, per evaluation point: the directional **gradient** ([aim]), a toggleable **focal
 * field** ([setFocus]) and a set of short-lived **discrete waves** ([spawnWave]) that travel outward
 * from their origin and decay. Waves are pruned by amplitude in [advance]. [delayFrames] is the pure
 * per-point evaluation of all three terms.
 *
 * Mutable by design (it IS sim state); everything handed on to the shader goes out as the immutable
 * [MeltUniforms] built by [snapshot].
 */
class MeltTouchField(
    /** Max delay offset in frames — a lag span *relative to live*, not the absolute ring depth. */
    val maxDelayFrames: Int,
    /** The ring-buffer capacity in frames; bounds the maximum representable delay and the slot wrap.
     * Must be ≥ 1 (a 1-slot ring is "always live"; 0 has no slot). */
    val ringSize: Int,
    val waveDecayTau: Float = DEFAULT_DECAY_TAU,
    /** Amplitude below which a wave is pruned. Waves decay `e^{-age/τ}` and are culled at
     * `|amplitude|·e^{-age/τ} < cullEpsilon`. */
    val cullEpsilon: Float = DEFAULT_CULL_EPSILON,
) {

    init {
        // Zero is rejected because floorMod by zero throws, and maxRepresentableDelay would be -1,
        // making every coerceIn call below throw.
        require(ringSize >= 1) { "ringSize must be >= 1, was $ringSize" }
        require(maxDelayFrames >= 0) { "maxDelayFrames must be >= 0, was $maxDelayFrames" }
        require(waveDecayTau > 0f) { "waveDecayTau must be > 0, was $waveDecayTau" }
        // With zero, the prune test could never pass, so waves would only leave by cap eviction.
        require(cullEpsilon > 0f) { "cullEpsilon must be > 0, was $cullEpsilon" }
    }

    var gradient: MeltGradient = MeltGradient.NONE
        private set

    var focus: MeltFocus = MeltFocus.INACTIVE
        private set

    private val waves = ArrayList<MeltWave>(WAVE_CAP)

    /** The deepest delay the ring can actually express: `ringSize - 1` slots. */
    val maxRepresentableDelay: Int get() = (ringSize - 1)

    /** Aim the directional gradient from a swipe direction, slice size and per-slice offset. */
    fun aim(direction: Vec2, sliceSize: Float, offsetPerSlice: Float) {
        gradient = MeltGradient.fromSwipe(direction, sliceSize, offsetPerSlice)
    }

    fun clearAim() { gradient = MeltGradient.NONE }

    /** Toggle the focal field ON around [position] (UV) with the given [depth]. */
    fun setFocus(position: Vec2, depth: Float) { focus = MeltFocus(position, depth, active = true) }

    fun clearFocus() { focus = MeltFocus.INACTIVE }

    /**
     * Spawn a wave at UV [origin] with the given [amplitude], [speedPerSec] and [width].
     * Returns the new wave.
     */
    fun spawnWave(
        origin: Vec2,
        elapsedNanos: Long,
        amplitude: Float = DEFAULT_WAVE_AMPLITUDE,
        speedPerSec: Float = DEFAULT_WAVE_SPEED,
        width: Float = DEFAULT_WAVE_WIDTH,
    ): MeltWave {
        val wave = MeltWave(origin, elapsedNanos, amplitude, speedPerSec, width)
        if (waves.size >= WAVE_CAP) waves.removeAt(0) // evict the oldest once the cap is reached
        waves.add(wave)
        return wave
    }

    /** Advance wave lifecycle to [elapsedNanos]: prune the silent (decayed past [cullEpsilon]). */
    fun advance(elapsedNanos: Long) {
        // Uses the same decay as delayFrames, so a pruned wave was adding under cullEpsilon
        // frames. With defaults, 6·e^(-t/0.6) < 0.05 once t exceeds about 2.87 s.
        waves.removeAll { w ->
            abs(w.amplitude) * exp(-meltAgeSeconds(elapsedNanos, w.birthElapsedNanos) / waveDecayTau) < cullEpsilon
        }
    }

    /** A read-only copy of the live waves. */
    fun activeWaves(): List<MeltWave> = waves.toList()

    val waveCount: Int get() = waves.size

    /** The delay this point lags at, in frames, clamped to `[0, maxRepresentableDelay]`. */
    fun delayFrames(p: Vec2, elapsedNanos: Long): Float {
        val maxD = maxDelayFrames.toFloat()
        var sum = gradientDelay(p, maxD) + focalDelay(p, maxD)
        for (w in waves) {
            val age = meltAgeSeconds(elapsedNanos, w.birthElapsedNanos)
            val r = w.speedPerSec * age                       // wavefront radius (UV)
            val dist = (p - w.origin).length
            // With defaults at age 0.5 s, the front sits at radius 0.45; a point on it gets
            // 6·e^(-0.5/0.6) ≈ 2.6 frames.
            sum += w.amplitude * exp(-age / waveDecayTau) * pulse((dist - r) / w.width)
        }
        // The clamp uses the ring ceiling, not maxDelayFrames, and also stops negative amplitudes
        // from pushing the sum below live.
        return sum.coerceIn(0f, maxRepresentableDelay.toFloat())
    }

    /**
     * The two ring slots around this point's delay plus the blend weight between them.
     * `near` is the floor of [delayFrames] and `far` the next frame, both clamped to
     * `[0, maxRepresentableDelay]`; when they clamp to the same slot the blend weight is 0.
     */
    fun bracketFor(p: Vec2, elapsedNanos: Long, head: Int): LayerBracket {
        val d = delayFrames(p, elapsedNanos)
        // Example with ringSize 8 and d 2.4 gives near 2, far 3, blend 0.4. With d 7, far clamps
        // onto near and the blend is 0.
        val f = kotlin.math.floor(d).toInt()
        val frac = d - f
        val near = f.coerceIn(0, maxRepresentableDelay)
        val far = (f + 1).coerceIn(0, maxRepresentableDelay)
        val blend = if (near == far) 0f else frac
        // floorMod keeps slots in [0, ringSize) when head is behind the delay: head 1, near 2,
        // ring 8 gives slot 7.
        return LayerBracket(
            nearLayer = Math.floorMod(head - near, ringSize),
            farLayer = Math.floorMod(head - far, ringSize),
            weight = blend,
        )
    }

    /**
     * Gradient term — the position along [MeltGradient.direction] is split into slices, and each slice
     * steps the delay by an accumulating offset.
     */
    private fun gradientDelay(p: Vec2, maxD: Float): Float {
        // Measured about the UV centre, so (0.5, 0.5) maps to 0.5 for any direction.
        val alongAxis = (p.x - 0.5f) * gradient.direction.x + (p.y - 0.5f) * gradient.direction.y + 0.5f
        val slice = gradient.sliceSize.coerceAtLeast(MeltGradient.MIN_SLICE_SIZE) // guard against division by zero
        val sliceIndex = floor(alongAxis / slice)
        // Example: offsetPerSlice 1, maxD 30 and slice 0.25 give 7.5 frames per slice, so
        // alongAxis 0.6 (slice 2) gives 15 frames.
        val offsetPerSliceFrames = gradient.offsetPerSlice * maxD * slice
        return (sliceIndex * offsetPerSliceFrames).coerceIn(0f, maxRepresentableDelay.toFloat())
    }

    /** Focal term — distance-scaled lag (centre = live, rim = more). 0 when inactive. */
    private fun focalDelay(p: Vec2, maxD: Float): Float {
        if (!focus.active) return 0f
        // Not clamped here, which leaves the final clamp in delayFrames as the only bound.
        return (p - focus.position).length * focus.depth * maxD
    }

    /** Raised-cosine travelling pulse; 0 once outside one width of the front. */
    private fun pulse(x: Float): Float {
        // The cosine reaches 0 at |x| = 1, so the cutoff leaves no step, and the pulse spans two
        // widths around the front.
        if (abs(x) >= 1f) return 0f
        return 0.5f * (cos(PI.toFloat() * x) + 1f)
    }

    /**
     * Pack the live state into the immutable uniform block, padded to [WAVE_CAP]
     * (unused lanes zeroed beyond [MeltUniforms.waveCount]).
     * Ages are resolved to seconds here.
     */
    fun snapshot(elapsedNanos: Long): MeltUniforms {
        val cap = WAVE_CAP
        val ox = FloatArray(cap); val oy = FloatArray(cap); val age = FloatArray(cap)
        val amp = FloatArray(cap); val sp = FloatArray(cap); val wd = FloatArray(cap)
        val n = waves.size
        // spawnWave keeps waves.size at or below WAVE_CAP, so i stays within the arrays.
        for (i in 0 until n) {
            val w = waves[i]
            ox[i] = w.origin.x; oy[i] = w.origin.y
            age[i] = meltAgeSeconds(elapsedNanos, w.birthElapsedNanos)
            amp[i] = w.amplitude; sp[i] = w.speedPerSec; wd[i] = w.width
        }
        return MeltUniforms(
            gradient = gradient,
            focus = focus,
            maxDelayFrames = maxDelayFrames.toFloat(),
            ringSize = ringSize,
            maxRepresentableDelay = maxRepresentableDelay,
            waveDecayTau = waveDecayTau,
            waveCount = waves.size,
            waveOriginX = ox, waveOriginY = oy, waveAgeSeconds = age,
            waveAmplitude = amp, waveSpeedPerSec = sp, waveWidth = wd,
        )
    }

    companion object {
        /** Maximum number of live waves; also the length of the uniform wave arrays. */
        const val WAVE_CAP: Int = 8

        const val DEFAULT_DECAY_TAU = 0.6f
        const val DEFAULT_CULL_EPSILON = 0.05f

        const val DEFAULT_WAVE_AMPLITUDE = 6f
        const val DEFAULT_WAVE_SPEED = 0.9f
        const val DEFAULT_WAVE_WIDTH = 0.15f
    }
}

/** Seconds elapsed from a wave's birth to [elapsedNanos], clamped ≥ 0 so an earlier time never
 * reads as a negative age. */
fun meltAgeSeconds(elapsedNanos: Long, birthElapsedNanos: Long): Float =
    ((elapsedNanos - birthElapsedNanos).coerceAtLeast(0L) / 1e9).toFloat()
