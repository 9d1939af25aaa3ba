/*
 * Exposes ScanViewModel.onGlideMsChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelGlideMsChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onGlideMsChanged",
    "onGlideMsChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * Forwards the glide time without clamping it or converting its units.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onGlideMsChanged(p1)
    }
}
