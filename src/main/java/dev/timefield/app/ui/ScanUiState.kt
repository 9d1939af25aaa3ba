package dev.timefield.app.ui

// Scan state as shown by the UI. `Scanning.paused` marks a paused scan.
sealed interface ScanUiState {
    data object Idle : ScanUiState
    /**
     * paused defaults to false, so a running scan is built from its progress alone.
     */
    data class Scanning(val progress: Float, val paused: Boolean = false) : ScanUiState
    data object Complete : ScanUiState
}
