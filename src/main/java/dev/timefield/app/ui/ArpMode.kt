package dev.timefield.app.ui

/**
 * Strategies for converting the chord-chip toggle state into the
 * voiced pitches the synth oscillator bank plays.
 *
 * - [GATE]: every active chord chip drives a parallel oscillator
 *   simultaneously. No arpeggiation happens regardless of BPM.
 * - [UP] arranges the active chord tones low-to-high and steps
 *   through them at the active [ArpDivision].
 * - [DOWN] same as [UP] but plays high-to-low.
 * - [UPDOWN] sweeps low-to-high and back without repeating the end
 *   notes (so the cycle is `0,1,2,1,0,1,2,…`, not `0,1,2,2,1,0`).
 */
enum class ArpMode {
    GATE,
    UP,
    DOWN,
    /**
     * With three tones, UPDOWN repeats every four steps (0,1,2,1), because the end notes are not
     * repeated.
     */
    UPDOWN
}
