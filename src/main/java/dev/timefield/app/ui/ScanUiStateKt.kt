@file:JvmName("ScanUiStateKt")

package dev.timefield.app.ui

import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.UiSnapshot

// Maps the engine's published status and progress onto the scan-UI model.
internal fun UiSnapshot.toUiState(): ScanUiState = when (status) {
    // IDLE and DONE carry no progress. Only running or paused scans expose it.
    ScanStatus.IDLE -> ScanUiState.Idle
    ScanStatus.RUNNING -> ScanUiState.Scanning(progress = progress)
    // A paused scan stays Scanning and keeps its progress.
    ScanStatus.PAUSED -> ScanUiState.Scanning(progress = progress, paused = true)
    ScanStatus.DONE -> ScanUiState.Complete
}

// Play and WAV export need a canvas to sonify, so they are offered once a scan has painted one:
// while scanning (running or paused) and after it completes, never while Idle.
internal fun canPlaySound(uiState: ScanUiState): Boolean = uiState !is ScanUiState.Idle
