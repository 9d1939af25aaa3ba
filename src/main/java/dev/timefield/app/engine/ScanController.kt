package dev.timefield.app.engine

import kotlinx.coroutines.flow.StateFlow

/**
 * The UI↔engine seam: snapshots are published to the UI, commands are submitted
 * back to the engine.
 */
interface ScanController {
    /** Read-only stream of UI snapshots. */
    val snapshots: StateFlow<UiSnapshot>

    /** Posts [command] to the engine. */
    fun submit(command: ScanCommand)
}
