/*
 * Clears the view's keep-screen-on flag when the Compose effect holding it is disposed.
 */
package dev.timefield.app.ui.camera

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
