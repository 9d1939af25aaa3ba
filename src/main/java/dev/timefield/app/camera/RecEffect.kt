package dev.timefield.app.camera

/** UI effects the camera screen applies after a recording state transition. */
enum class RecEffect {
    /**
     * The transition needs no UI change.
     */
    NONE,

    /** Entered RECORDING. */
    START_RECORDING,

    /** Left RECORDING (stopped, or a recording failed and recording is now inactive). */
    STOP_RECORDING,
}
