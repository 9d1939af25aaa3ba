/*
 * Turns ScanViewModel.onArpEnabledToggled into a zero-argument function object bound to one view
 * model.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelArpEnabledToggled(receiver: ScanViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    ScanViewModel::class.java,
    "onArpEnabledToggled",
    "onArpEnabledToggled()V",
    0
), Function0<Any?> {
    /**
     * Every call toggles on that same bound instance.
     */
    override fun invoke() {
        (receiver as ScanViewModel).onArpEnabledToggled()
    }
}
