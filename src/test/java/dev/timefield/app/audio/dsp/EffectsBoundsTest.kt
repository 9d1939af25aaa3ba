/*
 * Plain JUnit tests of the DSP stages DelayLine, Freeverb and SoftLimiter, and of EffectsChain,
 * which picks the enabled stages and glides their knobs from AudioParams. Each test fills
 * AudioBlocks with separate left and right float arrays and runs process on them in place. It then
 * checks both the clamping done by the knob setters and the samples left in the block.
 */
package dev.timefield.app.audio.dsp

import kotlin.math.abs
import kotlin.math.tanh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EffectsBoundsTest {
    /**
     * Silence except one sample of level at frame 0 on both channels; process works in place, so
     * results are read from the same block.
     */
    private fun impulse(frames: Int, level: Float = 1f) =
        AudioBlock.allocate(frames).also { it.left[0] = level; it.right[0] = level }

    @Test
    fun delayEchoesAfterItsTimeAndClampsItsKnobs() {
        // With 1000 as the first argument, one millisecond is one sample here, which is why 100 ms
        // later puts echoes 100 samples apart.
        val delay = DelayLine(1000, maxDelayMs = 500f)
        delay.timeMs = 10f
        // The setters clamp time to 40..500 ms here, feedback to at most 0.85 and mix to at least
        // 0.
        assertEquals(40f, delay.timeMs, 0f)
        delay.timeMs = 900f
        assertEquals(500f, delay.timeMs, 0f)
        delay.feedback = 2f
        assertEquals(0.85f, delay.feedback, 0f)
        delay.mix = -1f
        assertEquals(0f, delay.mix, 0f)

        delay.timeMs = 100f
        delay.feedback = 0.5f
        delay.mix = 0.5f
        val b = impulse(301)
        delay.process(b)
        // Dry half at 0, then echoes every 100 samples, each halved by the feedback.
        assertEquals(0.5f, b.left[0], 1e-6f)
        assertEquals(0.5f, b.left[100], 1e-6f)
        assertEquals(0.25f, b.left[200], 1e-6f)
        assertEquals(0f, b.left[150], 0f)

        // Ping-pong sends a left-only impulse back on the right.
        val pp = DelayLine(1000).apply { timeMs = 100f; mix = 1f; pingPong = true }
        val one = AudioBlock.allocate(101).also { it.left[0] = 1f }
        pp.process(one)
        // mix 1 removes the dry signal, so left stays 0 at 100 while the whole echo lands on the
        // right.
        assertEquals(0f, one.left[100], 0f)
        assertEquals(1f, one.right[100], 1e-6f)
    }

    @Test
    fun reverbClampsItsKnobsLeavesDryAtMixZeroAndRingsOn() {
        val reverb = Freeverb(48_000)
        reverb.roomSize = 3f
        reverb.damping = -1f
        reverb.width = 2f
        reverb.mix = 5f
        // Each out-of-range knob clamps into 0..1.
        assertEquals(listOf(1f, 0f, 1f, 1f), listOf(reverb.roomSize, reverb.damping, reverb.width, reverb.mix))

        val dry = Freeverb(48_000).apply { mix = 0f }
        val d = impulse(8)
        dry.process(d)
        assertEquals(1f, d.left[0], 0f)
        assertTrue((1 until 8).all { d.left[it] == 0f })

        val wet = Freeverb(48_000).apply { mix = 1f; roomSize = 0.8f }
        val w = impulse(48_000)
        wet.process(w)
        // The peak over the second half-second must still ring yet stay well below the impulse.
        val tail = (24_000 until 48_000).maxOf { abs(w.left[it]) }
        assertTrue("tail $tail", tail > 1e-5f && tail < 0.1f)
        // The smallest room still feeds back at 0.7, so its combs ring on past half a second.
        val small = Freeverb(48_000).apply { mix = 1f; roomSize = 0f }
        val s = impulse(48_000)
        small.process(s)
        val smallTail = (24_000 until 48_000).maxOf { abs(s.left[it]) }
        assertTrue("small room tail $smallTail", smallTail > 1e-5f)
    }

    @Test
    fun limiterKeepsAnyInputWithinFullScale() {
        val limiter = SoftLimiter()
        val b = AudioBlock.allocate(1000)
        // Left alternates ±100; the constant 1 on the right ends at tanh(1), about 0.7616, showing
        // the limiter's curve.
        for (i in 0 until 1000) { b.left[i] = if (i % 2 == 0) 100f else -100f; b.right[i] = 1f }
        limiter.process(b)
        assertTrue((0 until 1000).all { abs(b.left[it]) <= 1f })
        assertEquals(tanh(1f), b.right[999], 1e-6f)
    }

    @Test
    fun chainRunsEnabledStagesInOrderWithTheLimiterAlwaysLast() {
        val delay = DelayLine(48_000)
        val reverb = Freeverb(48_000)
        val chain = EffectsChain(delay, reverb)
        // With nothing enabled, only the limiter remains.
        assertEquals(1, chain.activeStages().size)
        assertTrue(chain.activeStages()[0] is SoftLimiter)

        chain.updateParams(AudioParams(delayEnabled = true, reverbEnabled = true, delayTimeMs = 600f))
        val stages = chain.activeStages()
        assertEquals(listOf(delay, reverb), stages.take(2))
        assertTrue(stages[2] is SoftLimiter)
        // Float knobs glide toward their targets a block at a time instead of jumping.
        assertTrue(delay.timeMs > 200f && delay.timeMs < 600f)
        repeat(50) { chain.updateParams(AudioParams(delayEnabled = true, delayTimeMs = 600f)) }
        // After 50 more updates the time sits within 1 ms of 600, and the reverb, not enabled in
        // these params, drops out.
        assertEquals(600f, delay.timeMs, 1f)
        assertEquals(listOf(delay), chain.activeStages().dropLast(1))

        // Even a loud delayed block leaves the chain within full scale.
        val b = AudioBlock.allocate(512).also { it.left.fill(5f); it.right.fill(-5f) }
        // Input at ±5 with the delay still on; the trailing limiter brings every sample within ±1.
        chain.process(b)
        assertTrue((0 until 512).all { abs(b.left[it]) <= 1f && abs(b.right[it]) <= 1f })
    }
}
