/*
 * Exposes ScanViewModel.onDelayTimeMsChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelDelayTimeMsChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onDelayTimeMsChanged",
    "onDelayTimeMsChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Forwards the delay time without clamping it or converting its units.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onDelayTimeMsChanged(p1)
    }
}
