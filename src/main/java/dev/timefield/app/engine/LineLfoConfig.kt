package dev.timefield.app.engine

/**
 * The line LFO: two lanes that move the scan line on their own. Drift pushes the line along its
 * normal by up to [driftDepth] (scan units); rotate turns it by up to [rotateDepth] radians.
 * Each lane has its own [Waveform] and rate in Hz.
 */
data class LineLfoConfig(
    val driftEnabled: Boolean = false,
    val driftWaveform: Waveform = Waveform.SINE,
    val driftRateHz: Float = 0f,
    val driftDepth: Float = 0f,
    val rotateEnabled: Boolean = false,
    val rotateWaveform: Waveform = Waveform.SINE,
    val rotateRateHz: Float = 0f,
    val rotateDepth: Float = 0f,
) {
    /** True while at least one lane is enabled with a non-zero depth, i.e. can move the line. */
    val active: Boolean
        get() = (driftEnabled && driftDepth != 0f) || (rotateEnabled && rotateDepth != 0f)

    companion object {
        /** Both lanes off. */
        val OFF = LineLfoConfig()
    }
}
