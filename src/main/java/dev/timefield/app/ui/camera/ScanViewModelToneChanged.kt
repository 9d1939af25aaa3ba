/*
 * Exposes ScanViewModel.onToneChanged as a bound one-argument Float function.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelToneChanged(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onToneChanged",
    "onToneChanged(F)V",
    0
), Function1<Float, Any?> {
    /**
     * The tone value reaches the view model exactly as the caller supplied it.
     */
    override fun invoke(p1: Float) {
        (receiver as ScanViewModel).onToneChanged(p1)
    }
}
