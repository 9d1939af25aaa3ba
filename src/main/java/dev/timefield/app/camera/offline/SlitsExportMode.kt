package dev.timefield.app.camera.offline

/** Slit-scan variant used for offline export. */
enum class SlitsExportMode { DIMENSIONAL_SWAP, TIME_OFFSET }
