package dev.timefield.app.sonify

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode

/**
 * Playback head geometry: the current scan [line], the [scanMode], and whether the scan
 * advances [continuous]ly (a fresh line per frame) rather than staying fixed.
 */
data class PlaybackGeometry(
    val line: ScanLine,
    val scanMode: ScanMode,
    val continuous: Boolean = false,
)
