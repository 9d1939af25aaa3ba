package dev.timefield.app.ui

/**
 * Which score feeds the playhead. CANVAS means "play the live paint
 * composition"; TAPE means "play the captured camera-frame tape".
 */
enum class PlaySource { CANVAS, TAPE }
