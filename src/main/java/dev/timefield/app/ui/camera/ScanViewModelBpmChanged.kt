/*
 * Exposes ScanViewModel.onBpmChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelBpmChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onBpmChanged",
    "onBpmChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * The value is forwarded untouched, so any range limits are applied inside onBpmChanged.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onBpmChanged(p1)
    }
}
