package dev.timefield.app.engine

/**
 * Where a front stops: at the [BOUNDARY], at the [ORIGIN], or never ([UNBOUNDED]).
 */
enum class TravelTarget { BOUNDARY, ORIGIN, UNBOUNDED }
