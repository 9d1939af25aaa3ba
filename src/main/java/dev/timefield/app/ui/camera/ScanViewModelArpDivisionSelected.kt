/*
 * Wraps a bound ScanViewModel as a one-argument function, so a caller can pass it wherever an
 * ArpDivision callback is expected.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.ui.ArpDivision
import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelArpDivisionSelected(receiver: ScanViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ScanViewModel::class.java,
    "onArpDivisionSelected",
    "onArpDivisionSelected(Ldev/timefield/app/ui/ArpDivision;)V",
    0
), Function1<ArpDivision, Any?> {
    /**
     * Casts the stored receiver back to ScanViewModel and forwards the chosen division unchanged.
     */
    override fun invoke(p1: ArpDivision) {
        (receiver as ScanViewModel).onArpDivisionSelected(p1)
    }
}
