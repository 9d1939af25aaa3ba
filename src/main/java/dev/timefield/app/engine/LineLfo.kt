package dev.timefield.app.engine

/** The line LFO's offsets at a point in time. Pure. */
object LineLfo {
    /** Drift along the line's normal at [seconds]: depth × waveform(rate × t); 0 while the lane is off. */
    fun driftOffset(lfo: LineLfoConfig, seconds: Float): Float =
        if (!lfo.driftEnabled) 0f else lfo.driftDepth * lfo.driftWaveform.eval(lfo.driftRateHz * seconds)

    /** Rotation of the line in radians at [seconds]; 0 while the lane is off. */
    fun rotateOffset(lfo: LineLfoConfig, seconds: Float): Float =
        if (!lfo.rotateEnabled) 0f else lfo.rotateDepth * lfo.rotateWaveform.eval(lfo.rotateRateHz * seconds)
}
