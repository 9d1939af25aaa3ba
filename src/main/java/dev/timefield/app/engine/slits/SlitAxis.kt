package dev.timefield.app.engine.slits

/**
 * Which axis of the input the slits are taken along.
 */
enum class SlitAxis {
    /** Slits are columns of the input, one per x position. */
    X,

    /** Slits are rows of the input, one per y position. */
    Y,
}
