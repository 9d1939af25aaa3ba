package dev.timefield.app.engine.swap

import dev.timefield.app.engine.Vec2
import dev.timefield.app.engine.slits.SlitDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeltTouchTest {
    private val s = 1_000_000_000L

    private fun ring(): MeltTouchController = MeltTouchController().apply {
        configureRing(31)
        setConfig(SlitDirection.DOWN, sliceSize = 0.25f, offsetPerSlice = 0f)
    }

    @Test fun tapWaveTravelsOutAndDecaysAway() {
        val c = ring()
        c.spawnWave(Vec2(0.5f, 0.5f), nowNanos = 0L)
        val u = c.snapshot(s / 2)!!
        assertEquals(1, u.waveCount)
        // Half a second in the front is 0.45 out: a point on it lags, the tap point no longer does.
        val onFront = MeltDelayMath.totalDelay(u, Vec2(0.95f, 0.5f))
        assertEquals(6f * kotlin.math.exp(-0.5f / 0.6f), onFront, 1e-3f)
        assertEquals(0f, MeltDelayMath.totalDelay(u, Vec2(0.5f, 0.5f)), 1e-4f)
        assertTrue(c.snapshot(2 * s)!!.waveCount == 1)
        // Past ~2.9 s the wave has decayed under the cull threshold and is dropped.
        assertEquals(0, c.snapshot(3 * s)!!.waveCount)
    }

    @Test fun focusAndAimShapeTheDelayField() {
        val c = ring()
        c.setFocus(Vec2(0.2f, 0.2f))
        var u = c.snapshot(0L)!!
        // Live at the focus, more lag with distance from it.
        assertEquals(0f, MeltDelayMath.totalDelay(u, Vec2(0.2f, 0.2f)), 1e-5f)
        assertEquals(0.5f * 30f, MeltDelayMath.totalDelay(u, Vec2(0.5f, 0.6f)), 1e-3f)
        c.clearFocus()
        c.setConfig(SlitDirection.DOWN, sliceSize = 0.25f, offsetPerSlice = 1f)
        // Quarter-height slices, 7.5 frames each: the middle row is two slices down.
        assertEquals(15f, MeltDelayMath.totalDelay(c.snapshot(0L)!!, Vec2(0.9f, 0.5f)), 1e-3f)
        // A swipe to the right re-aims the slices: the left edge is live, the right lags.
        c.setSwipeAim(Vec2(3f, 0f))
        u = c.snapshot(0L)!!
        assertEquals(0f, MeltDelayMath.totalDelay(u, Vec2(0.1f, 0.5f)), 1e-5f)
        assertEquals(22.5f, MeltDelayMath.totalDelay(u, Vec2(0.9f, 0.5f)), 1e-3f)
        c.releaseRing()
        assertNull(c.snapshot(0L))
    }
}
