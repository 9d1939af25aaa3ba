package dev.timefield.app.engine

/** Source mode of the scan fronts. */
enum class SourceMode { MIRRORED, SPLIT }
