package dev.timefield.app.sonify

/**
 * Scale: how pitch-table rows quantize. [CONTINUOUS] applies no snapping,
 * [HARMONIC_SERIES] uses integer multiples of the root, and the remaining members snap to
 * the nearest degree of their interval set ([CHROMATIC] to every semitone).
 */
enum class Scale {
    /**
     * Reordering members changes their ordinals and the order of values().
     */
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
