package dev.timefield.app.engine

// What to do with the accumulate canvas after a camera or transform change.
enum class CanvasAction { KEEP, ABORT_AND_REALLOCATE, REALLOCATE }
