/*
 * Cleans up when a Compose effect is disposed: dispose detaches the given observer from the
 * owner's lifecycle, then disables the graph's device motion controller.
 */
package dev.timefield.app.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dev.timefield.app.AppGraph

class StopMotionOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val graph: AppGraph,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        graph.deviceMotionController.disable()
    }
}
