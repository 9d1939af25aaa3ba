/*
 * Immutable pairing of a ScanLine with a list of floats, both stored as given.
 */
package dev.timefield.app.engine

data class WedgeDescriptor(
    val oldLine: ScanLine,
    val oldS: List<Float>,
)
