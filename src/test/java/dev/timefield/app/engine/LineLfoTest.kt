package dev.timefield.app.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LineLfoTest {
    @Test fun offsetsFollowEachLanesWaveformRateAndDepth() {
        val cfg = LineLfoConfig(
            driftEnabled = true, driftWaveform = Waveform.TRIANGLE, driftRateHz = 0.5f, driftDepth = 0.2f,
            rotateEnabled = true, rotateWaveform = Waveform.SAW, rotateRateHz = 1f, rotateDepth = 0.4f,
        )
        // Triangle peaks a quarter cycle in: 0.5 s at 0.5 Hz.
        assertEquals(0.2f, LineLfo.driftOffset(cfg, 0.5f), 1e-5f)
        // Saw at a quarter cycle is -0.5.
        assertEquals(-0.2f, LineLfo.rotateOffset(cfg, 0.25f), 1e-5f)
        // A disabled lane gives nothing, whatever its depth.
        assertEquals(0f, LineLfo.driftOffset(cfg.copy(driftEnabled = false), 0.5f), 0f)
        assertEquals(0f, LineLfo.rotateOffset(cfg.copy(rotateEnabled = false), 0.25f), 0f)
        assertTrue(cfg.active)
        assertFalse(cfg.copy(driftDepth = 0f, rotateEnabled = false).active)
        assertFalse(LineLfoConfig.OFF.active)
    }

    @Test fun masterToggleSwitchesTheLanesAndKeepsTheirSettings() {
        val on = LfoMaster.toggleMaster(LineLfoConfig.OFF)
        // From all-zero settings the drift lane starts with the default rate and depth.
        assertTrue(on.active)
        assertTrue(on.driftEnabled)
        assertEquals(LfoMaster.DEFAULT_DRIFT_DEPTH, on.driftDepth, 0f)
        assertEquals(LfoMaster.DEFAULT_RATE_HZ, on.driftRateHz, 0f)
        assertFalse(on.rotateEnabled)
        assertTrue(LfoMaster.faderSliderVisible(on))

        val tuned = LfoMaster.withRotateAmount(LfoMaster.withDriftAmount(on, 0.3f), 0.5f)
        assertEquals(0.3f, tuned.driftDepth, 0f)
        assertTrue(tuned.rotateEnabled)
        assertEquals(0.5f, tuned.rotateDepth, 0f)

        val off = LfoMaster.toggleMaster(tuned)
        assertFalse(off.active)
        assertFalse(LfoMaster.faderSliderVisible(off))
        assertEquals(0.3f, off.driftDepth, 0f)
        // Back on: both lanes return with the depths they had.
        assertEquals(tuned, LfoMaster.toggleMaster(off))
    }
}
