package dev.timefield.app.ui

/**
 * The Sound panel's pitch scale; each maps onto the sonifier's own scale of the same name.
 */
enum class SoundScale {
    CONTINUOUS,
    CHROMATIC,
    MAJOR_PENTATONIC,
    MINOR_PENTATONIC,
    HARMONIC_SERIES,
    MAJOR,
    MINOR,
    DORIAN,
    WHOLE_TONE,
}
