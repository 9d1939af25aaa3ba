package dev.timefield.app.ui.camera

import androidx.compose.runtime.MutableState

/** Marks the sheet body ready. */
internal suspend fun bodyReadyEffect(bodyReady: MutableState<Boolean>) {
    // Only ever sets the flag to true; never resets it.
    bodyReady.value = true
}
