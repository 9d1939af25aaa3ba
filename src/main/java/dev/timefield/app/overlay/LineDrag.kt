package dev.timefield.app.overlay

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2

/** Drag math. Callers keep a per-gesture base ScanLine and pass the TOTAL
 *  drag delta since gesture start, so each update is computed from the
 *  gesture-start base — no incremental fp drift. */
object LineDrag {
    /** Drag update from the total screen delta; the origin is clamped to the
     *  whole content rect. */
    fun dragged(base: ScanLine, totalScreenDelta: Vec2, t: OverlayTransform): ScanLine {
        // Screen y grows down and engine y grows up, so the y delta flips sign. Because base +
        // total delta is clamped each frame, overshoot never accumulates: the line leaves an edge
        // only when the finger returns past it.
        val d = t.screenDeltaToEngine(totalScreenDelta)
        return base.copy(origin = Vec2(
            (base.origin.x + d.x).coerceIn(0f, 1f),
            (base.origin.y + d.y).coerceIn(0f, 1f),
        ))
    }
}
