package dev.timefield.app.engine

/** Seam that exposes the current line-LFO config; read by the engine once per frame. */
fun interface LineLfoConfigSink {
    fun current(): LineLfoConfig

    companion object {
        // Sink that always reports the LFO off.
        val None = LineLfoConfigSink { LineLfoConfig.OFF }
    }
}
