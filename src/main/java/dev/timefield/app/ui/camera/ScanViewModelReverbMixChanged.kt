/*
 * Exposes ScanViewModel.onReverbMixChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelReverbMixChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onReverbMixChanged",
    "onReverbMixChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Forwards the mix value as given; any limits are applied by the view model.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onReverbMixChanged(p1)
    }
}
