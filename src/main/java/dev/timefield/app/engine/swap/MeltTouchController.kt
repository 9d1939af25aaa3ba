package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2
import dev.timefield.app.engine.slits.SlitDirection

/**
 * Thread-safe touch controller for the melt: turns wave taps, focus holds
 * and swipe aims into [MeltUniforms] snapshots via the [touchField].
 */
public class MeltTouchController(private val waveDecayTau: Float = MeltTouchField.DEFAULT_DECAY_TAU,
    private val cullEpsilon: Float = MeltTouchField.DEFAULT_CULL_EPSILON) {
	
    /**
     * Every field below is read and written only under this lock, so taps, aims and snapshots from
     * different threads see a consistent state.
     */
    private val lock = Any()
    private var touchField: MeltTouchField? = null
    private var baseDirection: Vec2 = gradientVector(SlitDirection.DOWN)
    private var sliceSize: Float = MeltGradient.DEFAULT_SLICE_SIZE
    /**
     * The default offset is 0.5, a quarter of MAX_OFFSET_PER_SLICE.
     */
    private var offsetPerSlice: Float = MeltGradient.MAX_OFFSET_PER_SLICE / 4f
    private var swipeOverride: Vec2? = null
	
    public val waveCount: Int get() = synchronized(lock) { touchField?.waveCount ?: 0 }

    
    /**
     * Creates the touch field for a ring of [ringSize] layers, with delays of up to
     * ringSize - 1 frames, and applies the current gradient.
     */
    public fun configureRing(ringSize: Int) {
        synchronized(lock) {
            // This replaces any previous field, so waves and focus do not carry over.
            // applyGradient then re-aims the new field with the current settings.
            touchField = MeltTouchField(maxDelayFrames = ringSize - 1,
                ringSize = ringSize,
                waveDecayTau = waveDecayTau,
                cullEpsilon = cullEpsilon)
            applyGradient()
        }
    }

    /**
     * Until the next configureRing, taps, focus and aims are dropped and snapshot returns null.
     */
    public fun releaseRing() { synchronized(lock) { touchField = null } }

    /**
     * Advances the field to [nowNanos] and returns its uniforms at that time.
     * Null before the ring is configured.
     */
    public fun snapshot(nowNanos: Long): MeltUniforms? = synchronized(lock) {
        val field = touchField
        if (field == null) {
            null
        } else {
            // Advance and snapshot run under one lock hold, so no tap or aim lands between them.
            field.advance(nowNanos)
            field.snapshot(nowNanos)
        }
    }

    /**
     * Sets the base gradient: direction, slice size (at least the minimum) and
     * offset per slice (clamped to [0, MAX_OFFSET_PER_SLICE]).
     */
    public fun setConfig(direction: SlitDirection, sliceSize: Float, offsetPerSlice: Float) {
        synchronized(lock) {
            baseDirection = gradientVector(direction)
            this.sliceSize = sliceSize.coerceAtLeast(MeltGradient.MIN_SLICE_SIZE)
            this.offsetPerSlice = offsetPerSlice
                .coerceIn(0f, MeltGradient.MAX_OFFSET_PER_SLICE)
            swipeOverride = null // a manual retune ends any live swipe aim
            applyGradient()
        }
    }

    /** Tap: spawn a wave at the origin. */
    public fun spawnWave(origin: Vec2, nowNanos: Long, speedPerSec: Float = MeltTouchField.DEFAULT_WAVE_SPEED, amplitude: Float = MeltTouchField.DEFAULT_WAVE_AMPLITUDE) {
        synchronized(lock) {
            // The field takes amplitude before speed, the reverse of this method's parameter
            // order.
            touchField?.spawnWave(origin, nowNanos, amplitude, speedPerSec)
        }
    }

    public fun setFocus(position: Vec2) {
        synchronized(lock) {
            touchField?.setFocus(position, FOCAL_DEPTH)
        }
    }

    public fun clearFocus() {
        synchronized(lock) { touchField?.clearFocus() }
    }

    /**
     * In-flight swipe aim: overrides [baseDirection] until the next [setConfig].
     */
    public fun setSwipeAim(direction: Vec2) {
        synchronized(lock) {
            // The override persists across configureRing and is cleared only by setConfig.
            swipeOverride = direction
            applyGradient()
        }
    }

    private fun applyGradient() {
        touchField?.aim(direction = swipeOverride ?: baseDirection,
            sliceSize = sliceSize,
            offsetPerSlice = offsetPerSlice)
    }

    public companion object {
        /** Focus depth used for touch-and-hold. */
        const val FOCAL_DEPTH = 1f

        /** p-space unit vector (+x right, +y down) per slit direction. */
        public fun gradientVector(direction: SlitDirection): Vec2 = when (direction) {
            // Because +y points down, DOWN maps to (0, 1).
            SlitDirection.RIGHT -> Vec2(1f, 0f)
            SlitDirection.LEFT -> Vec2(-1f, 0f)
            SlitDirection.DOWN -> Vec2(0f, 1f)
            SlitDirection.UP -> Vec2(0f, -1f)
        }
    }
}
