package dev.timefield.app.engine

/** Transport status of the state machine. */
enum class ScanStatus { IDLE, RUNNING, PAUSED, DONE }
