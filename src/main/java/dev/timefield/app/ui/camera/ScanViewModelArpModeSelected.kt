/*
 * Binds ScanViewModel.onArpModeSelected to one view model instance as a one-argument function that
 * takes an ArpMode.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ArpMode
import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelArpModeSelected(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onArpModeSelected",
    "onArpModeSelected(Ldev/timefield/app/ui/ArpMode;)V",
    0
), Function1<ArpMode, Any?> {
    /**
     * The receiver cast cannot fail here, because the constructor only accepts a ScanViewModel.
     */
    override fun invoke(p1: ArpMode) {
        (receiver as ScanViewModel).onArpModeSelected(p1)
    }
}
