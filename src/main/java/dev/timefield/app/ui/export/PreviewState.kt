package dev.timefield.app.ui.export

import android.graphics.Bitmap

/** The one-frame preview of the current settings. */
sealed interface PreviewState {
    /** No preview rendered (or the settings changed since). */
    data object Idle : PreviewState

    /** The preview renders; [progress] is 0..1. */
    data class Rendering(val progress: Float) : PreviewState

    /** The rendered middle output frame; the view model owns and recycles [bitmap]. */
    data class Ready(val bitmap: Bitmap) : PreviewState

    /** The preview failed; [message] is user-facing copy. */
    data class Failed(val message: String) : PreviewState
}
