package dev.timefield.app.overlay

import dev.timefield.app.engine.Vec2

/** Maps a tap on the overlay into content-rect pixels. Taps outside the
 *  content rect return null. Pure. */
object MeteringMath {
    fun tapToContentPx(tap: Vec2, t: OverlayTransform): Vec2? {
        val x = tap.x - t.left
        val y = tap.y - t.top
        // Both bounds are inclusive, so edge taps count. The result is in pixels from the content
        // rect's top-left, not engine units.
        return if (x in 0f..t.contentWidth && y in 0f..t.contentHeight) Vec2(x, y) else null
    }
}
