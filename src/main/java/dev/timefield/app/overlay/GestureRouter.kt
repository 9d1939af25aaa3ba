package dev.timefield.app.overlay

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2

/** Pointer-down routes to exactly one owner. Unlocked → LINE iff the touch
 *  is within the band-derived hit half-width; otherwise (or locked) → CAMERA.
 *  Pure (owns no state). */
object GestureRouter {
    internal fun routeDown(touch: Vec2, line: ScanLine, t: OverlayTransform, scanning: Boolean,
                  locked: Boolean, idleBandPx: Float, scanBandPx: Float): SurfaceGestureOwner =
        when {
            // Locked is tested before the hit test, so a locked line is never grabbed.
            locked -> SurfaceGestureOwner.CAMERA
            // While scanning, scanBandPx is the hit half-width. Otherwise idleBandPx is.
            LineHitTest.hits(touch, line, t, if (scanning) scanBandPx else idleBandPx) -> SurfaceGestureOwner.LINE
            else -> SurfaceGestureOwner.CAMERA
        }
}
