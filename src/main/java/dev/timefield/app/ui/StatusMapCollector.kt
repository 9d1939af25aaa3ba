/*
 * Receives UI snapshots and re-emits only each snapshot's status to the downstream collector, one
 * for one, in order.
 */
package dev.timefield.app.ui

import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.UiSnapshot
import kotlinx.coroutines.flow.FlowCollector

class StatusMapCollector(
    private val downstream: FlowCollector<ScanStatus>,
) : FlowCollector<UiSnapshot> {
    override suspend fun emit(value: UiSnapshot) {
        downstream.emit(value.status)
    }
}
