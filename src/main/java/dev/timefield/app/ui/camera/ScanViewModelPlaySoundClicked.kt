/*
 * Turns ScanViewModel.onPlaySoundClicked into a zero-argument function object bound to one view
 * model.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelPlaySoundClicked(receiver: ScanViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    ScanViewModel::class.java,
    "onPlaySoundClicked",
    "onPlaySoundClicked()V",
    0
), Function0<Any?> {
    /**
     * Takes no arguments, so each invocation triggers the handler once on the bound instance.
     */
    override fun invoke() {
        (receiver as ScanViewModel).onPlaySoundClicked()
    }
}
