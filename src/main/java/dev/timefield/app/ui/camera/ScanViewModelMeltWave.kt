/*
 * Binds ScanViewModel.onMeltWave as a three-argument function taking a Vec2, a Long and a Float,
 * in that order.
 */
package dev.timefield.app.ui.camera

import dev.timefield.app.engine.Vec2
import dev.timefield.app.ui.ScanViewModel
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScanViewModelMeltWave(receiver: ScanViewModel) : FunctionReferenceImpl(
    3,
    receiver,
    ScanViewModel::class.java,
    "onMeltWave",
    "onMeltWave(Ldev/timefield/app/engine/Vec2;JF)V",
    0
), Function3<Vec2, Long, Float, Any?> {
    /**
     * Keeps the argument order from the (Vec2, J, F) descriptor; swapping the Long and the Float
     * would break the call.
     */
    override fun invoke(p1: Vec2, p2: Long, p3: Float) {
        (receiver as ScanViewModel).onMeltWave(p1, p2, p3)
    }
}
