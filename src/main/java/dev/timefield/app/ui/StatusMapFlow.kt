/*
 * A scan-status flow derived from a snapshot flow, where every collect call collects the upstream
 * again and maps each snapshot to its status.
 */
package dev.timefield.app.ui

import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.UiSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusMapFlow(private val upstream: Flow<UiSnapshot>) : Flow<ScanStatus> {
    override suspend fun collect(collector: FlowCollector<ScanStatus>) {
        upstream.collect(StatusMapCollector(collector))
    }
}
