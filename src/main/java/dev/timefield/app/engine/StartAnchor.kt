package dev.timefield.app.engine

/**
 * Where the slit front spawns: at the drawn [LINE] or at the [FAR_BOUNDARY].
 */
enum class StartAnchor { LINE, FAR_BOUNDARY }
