/*
 * Exposes ScanViewModel.onVoiceStickinessChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelVoiceStickinessChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onVoiceStickinessChanged",
    "onVoiceStickinessChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Recovers the bound view model from receiver and forwards the stickiness value unchanged.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onVoiceStickinessChanged(p1)
    }
}
