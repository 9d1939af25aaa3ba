package dev.timefield.app.engine

/**
 * The one-tap "auto-move" master over the two line-LFO lanes, and the fader amounts. Pure: each
 * call returns a new config.
 */
object LfoMaster {
    /** Rate and drift depth a lane gets when switched on without a rate or depth of its own. */
    const val DEFAULT_RATE_HZ = 0.2f
    const val DEFAULT_DRIFT_DEPTH = 0.1f

    /**
     * Off → on: the drift lane is enabled (a zero rate or depth takes the default), and the
     * rotate lane too when it has a depth. On → off: both lanes are disabled; rates, depths and
     * waveforms are kept for the next switch-on.
     */
    fun toggleMaster(cfg: LineLfoConfig): LineLfoConfig =
        if (cfg.active) cfg.copy(driftEnabled = false, rotateEnabled = false)
        else cfg.copy(
            driftEnabled = true,
            driftRateHz = if (cfg.driftRateHz > 0f) cfg.driftRateHz else DEFAULT_RATE_HZ,
            driftDepth = if (cfg.driftDepth > 0f) cfg.driftDepth else DEFAULT_DRIFT_DEPTH,
            rotateEnabled = cfg.rotateDepth > 0f,
            rotateRateHz = if (cfg.rotateRateHz > 0f) cfg.rotateRateHz else DEFAULT_RATE_HZ,
        )

    /** The drift fader: sets the drift depth and enables the drift lane. */
    fun withDriftAmount(cfg: LineLfoConfig, depth: Float): LineLfoConfig =
        cfg.copy(driftEnabled = true, driftDepth = depth,
            driftRateHz = if (cfg.driftRateHz > 0f) cfg.driftRateHz else DEFAULT_RATE_HZ)

    /** The rotate fader: sets the rotate depth and enables the rotate lane. */
    fun withRotateAmount(cfg: LineLfoConfig, depth: Float): LineLfoConfig =
        cfg.copy(rotateEnabled = true, rotateDepth = depth,
            rotateRateHz = if (cfg.rotateRateHz > 0f) cfg.rotateRateHz else DEFAULT_RATE_HZ)

    /** The faders show their drift/rotate amount sliders while either lane is switched on. */
    fun faderSliderVisible(cfg: LineLfoConfig): Boolean = cfg.driftEnabled || cfg.rotateEnabled
}
