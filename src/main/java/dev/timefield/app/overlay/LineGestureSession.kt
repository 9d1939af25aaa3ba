package dev.timefield.app.overlay

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2

/** Feed every pointer frame to `onPointers(positions)`; one finger drags
 *  (origin follows the finger via the fixed transform), two fingers rotate
 *  and drag by their centroid (pinch span is ignored). Position and twist
 *  accumulate from the re-based start, so fp drift can't build across a
 *  gesture. A second finger landing mid-drag re-bases without a jump. The
 *  twisted angle is passed through [snap] on every frame. */
class LineGestureSession(
    startLine: ScanLine,
    private val transform: OverlayTransform,
    private val snap: AngleSnap = AngleSnap(),
) {
    var line: ScanLine = startLine
        private set

    private var base = startLine          // drag base (re-based on finger changes)
    private var lastPrimary: Vec2? = null // previous first-finger position
    private var totalDrag = Vec2(0f, 0f)  // accumulated screen drag since re-base

    private var lastCentroid: Vec2? = null // previous two-finger centroid
    private var twistRef: Float? = null    // previous two-finger angle since re-base
    private var totalTwist = 0f            // accumulated twist since re-base

    /** One input frame from the pointer tracker (empty = no finger). Returns
     *  the line to render — the same value retained in [line]. Twist takes
     *  precedence whenever two or more fingers are down. */
    fun onPointers(pressed: List<Vec2>): ScanLine {
        // An empty frame changes no state.
        if (pressed.isEmpty()) return line
        if (pressed.size >= 2) {
            val ang = LineRotation.pointerAngle(pressed[0], pressed[1])
            val centroid = (pressed[0] + pressed[1]) * 0.5f
            // First two-finger frame: the current line becomes the base and the drag restarts, so
            // switching from one finger causes no jump.
            if (twistRef == null) {
                base = line; totalDrag = Vec2(0f, 0f); lastPrimary = null
                twistRef = ang; lastCentroid = centroid; totalTwist = 0f
            }
            // angleDelta wraps each step into [-π, π], so crossing the atan2 seam at ±π adds a
            // small step, not ±2π.
            totalTwist += LineRotation.angleDelta(twistRef!!, ang); twistRef = ang
            // Only pressed[0] and pressed[1] count; further fingers are ignored.
            lastCentroid?.let { totalDrag += centroid - it }; lastCentroid = centroid
            // Rotate first, then drag. rotated only changes the tangent, so the origin shift is
            // independent of twist.
            line = LineDrag.dragged(
                LineRotation.rotated(base, totalTwist, transform, snap), totalDrag, transform)
        } else {
            // The twisted line becomes the new base, so the twist persists after the finger lifts.
            if (twistRef != null) { // finger lifted: one-finger state re-bases
                base = line; totalDrag = Vec2(0f, 0f); twistRef = null
                totalTwist = 0f; lastPrimary = null; lastCentroid = null
            }
            val p = pressed[0]
            // After a re-base lastPrimary is null, so the first one-finger frame only records p
            // and adds no delta.
            lastPrimary?.let { totalDrag += p - it }; lastPrimary = p
            line = LineDrag.dragged(base, totalDrag, transform)
        }
        return line
    }
}
