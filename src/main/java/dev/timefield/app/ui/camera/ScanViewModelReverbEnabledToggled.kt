/*
 * Turns ScanViewModel.onReverbEnabledToggled into a zero-argument function object bound to one
 * view model.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelReverbEnabledToggled(receiver: ScanViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    ScanViewModel::class.java,
    "onReverbEnabledToggled",
    "onReverbEnabledToggled()V",
    0
), Function0<Any?> {
    /**
     * Takes no arguments, so every call simply toggles on the bound instance.
     */
    override fun invoke() {
        (receiver as ScanViewModel).onReverbEnabledToggled()
    }
}
