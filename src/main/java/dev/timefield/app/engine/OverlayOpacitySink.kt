package dev.timefield.app.engine

/**
 * Receives the overlay opacity applied to the live field layer.
 */
interface OverlayOpacitySink {
    /**
     * Nothing here clamps alpha; the sink receives the value exactly as passed.
     */
    fun setOverlayOpacity(alpha: Float)
}
