/*
 * Forwards each scan status to the model's live sonification sync, using a shared ref to remember
 * the previous status between emissions.
 */
package dev.timefield.app.ui

import dev.timefield.app.engine.ScanStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ScanStatusCollector(
    private val model: ScanViewModel,
    private val prevStatus: Ref.ObjectRef<ScanStatus?>,
) : FlowCollector<ScanStatus> {
    override suspend fun emit(value: ScanStatus) {
        // The flag is true unless the previous status was PAUSED, and also true on the first
        // emission while the ref holds null.
        model.syncLiveSonify(value, prevStatus.element != ScanStatus.PAUSED)
        prevStatus.element = value
    }
}
