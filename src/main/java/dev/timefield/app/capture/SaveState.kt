/*
 * Models a save as idle, in progress, or finished with a location or a failure reason.
 */
package dev.timefield.app.capture

/** Save pipeline state. */
sealed interface SaveState {
    data object Idle : SaveState
    data object Saving : SaveState
    data class Saved(val uri: String) : SaveState
    data class Failed(val reason: String) : SaveState
}
