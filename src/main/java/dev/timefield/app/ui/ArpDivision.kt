package dev.timefield.app.ui

/**
 * Subdivision rate for the playhead-driven arp step scheduler.
 * Each note occupies `secondsPerBeat / stepsPerBeat` of musical time.
 */
enum class ArpDivision(val stepsPerBeat: Int) {
    /** Quarter notes — 1 step / beat. */
    QUARTER(stepsPerBeat = 1),

    /** Eighth notes — 2 steps / beat. */
    EIGHTH(stepsPerBeat = 2),

    /** Sixteenth notes — 4 steps / beat. */
    SIXTEENTH(stepsPerBeat = 4),

    /** Eighth-note triplets — 3 steps / beat. The classic shuffle/swing rate. */
    EIGHTH_TRIPLET(stepsPerBeat = 3)
}
