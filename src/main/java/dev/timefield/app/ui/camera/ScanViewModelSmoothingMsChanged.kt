/*
 * Exposes ScanViewModel.onSmoothingMsChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelSmoothingMsChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onSmoothingMsChanged",
    "onSmoothingMsChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Forwards the smoothing time without clamping it or converting its units.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onSmoothingMsChanged(p1)
    }
}
