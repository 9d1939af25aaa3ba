/*
 * Exposes ScanViewModel.onAttackMsChanged as a bound one-argument Float function, suited to
 * slider-style callbacks.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelAttackMsChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onAttackMsChanged",
    "onAttackMsChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Passes the value through as given, with no clamping at this layer.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onAttackMsChanged(p1)
    }
}
