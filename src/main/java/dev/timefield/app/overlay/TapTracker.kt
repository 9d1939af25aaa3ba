package dev.timefield.app.overlay

import dev.timefield.app.engine.Vec2

/**
 * A tap stays valid only while exactly one pointer is down and that pointer has not moved
 * more than [slopPx] from the down point; a second pointer or a drag cancels it for good.
 */
internal class TapTracker(val downPosition: Vec2, private val slopPx: Float) {
    var isTap: Boolean = true
        private set

    fun onPointers(positions: List<Vec2>) {
        // Once cancelled, later pointer updates never restore the tap.
        if (!isTap) return
        // Zero pointers also cancel; moving exactly slopPx still counts as a tap.
        if (positions.size != 1 || (positions[0] - downPosition).length > slopPx) isTap = false
    }
}
