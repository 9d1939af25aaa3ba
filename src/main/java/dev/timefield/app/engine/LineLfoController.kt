package dev.timefield.app.engine

/**
 * Holds the live line-LFO config. The UI writes it; the engine reads it each frame through
 * [current], from another thread, so every write replaces the whole immutable config.
 */
class LineLfoController : LineLfoConfigSink {
    @Volatile
    var config: LineLfoConfig = LineLfoConfig.OFF
        private set

    override fun current(): LineLfoConfig = config

    fun set(value: LineLfoConfig) { config = value }

    fun setDriftEnabled(on: Boolean) { config = config.copy(driftEnabled = on) }
    fun setDriftWaveform(w: Waveform) { config = config.copy(driftWaveform = w) }
    fun setDriftRateHz(hz: Float) { config = config.copy(driftRateHz = hz) }
    fun setDriftDepth(depth: Float) { config = config.copy(driftDepth = depth) }
    fun setRotateEnabled(on: Boolean) { config = config.copy(rotateEnabled = on) }
    fun setRotateWaveform(w: Waveform) { config = config.copy(rotateWaveform = w) }
    fun setRotateRateHz(hz: Float) { config = config.copy(rotateRateHz = hz) }
    fun setRotateDepth(depth: Float) { config = config.copy(rotateDepth = depth) }
}
