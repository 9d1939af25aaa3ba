package dev.timefield.app.engine

/**
 * Receives the selected canvas resolution.
 */
interface CanvasResolutionSink {
    /**
     * Takes a resolution choice, not final pixel dimensions.
     */
    fun setCanvasResolution(res: CanvasResolution)
}
