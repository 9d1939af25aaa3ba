/*
 * Exposes ScanViewModel.onMaxVoicesChanged as a bound one-argument function; its descriptor (I)V
 * marks the parameter as a primitive int.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelMaxVoicesChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onMaxVoicesChanged",
    "onMaxVoicesChanged(I)V",
    0
), Function1<Int, Any?> {
    /**
     * Forwards the voice count unchecked, so zero or negative values reach the view model as
     * given.
     */
    override fun invoke(p1: Int) {
        (receiver as ScanViewModel).onMaxVoicesChanged(p1)
    }
}
