/*
 * Keeps one front's changeable progress alongside the home direction, target and anchor copied
 * from its FrontSpec. resetTo restores the home direction and target, clears done, and starts a
 * segment at a given s. flip reverses direction and swaps the target, then starts a segment where
 * the front last was. Both go through beginSegment.
 */
package dev.timefield.app.engine

/** Mutable front progress, preserving the spec fields that define identity/home and the active segment progress. */
class FrontState(spec: FrontSpec) {
    val homeDirection: Float = spec.direction
    val homeTarget: TravelTarget = spec.travelTarget
    val homeAnchor: StartAnchor = spec.startAnchor
    var direction: Float = spec.direction
    var travelTarget: TravelTarget = spec.travelTarget
    var speedNormPerSec: Float = spec.speedNormPerSec
    var segmentStartS: Float = 0f
    var segmentStartElapsedNanos: Long = 0L
    var lastWrittenS: Float = 0f
    var done: Boolean = false
    var rampFromSpeed: Float = 0f
    var rampTargetSpeed: Float = 0f
    var rampStartNanos: Long = 0L
    var ramping: Boolean = false

    fun resetTo(initialS: Float, elapsedNanos: Long = 0L) {
        direction = homeDirection
        travelTarget = homeTarget
        done = false
        beginSegment(elapsedNanos, initialS)
    }

    /**
     * Any target other than ORIGIN flips to ORIGIN. The new segment starts at lastWrittenS, so the
     * reversed front continues from its last position without jumping.
     */
    fun flip(elapsedNanos: Long) {
        direction = -direction
        travelTarget = if (travelTarget == TravelTarget.ORIGIN) TravelTarget.BOUNDARY else TravelTarget.ORIGIN
        done = false
        beginSegment(elapsedNanos)
    }

    /**
     * With the default atS, segmentStartS takes lastWrittenS and lastWrittenS stays unchanged.
     */
    fun beginSegment(elapsedNanos: Long, atS: Float = lastWrittenS) {
        segmentStartS = atS
        lastWrittenS = atS
        segmentStartElapsedNanos = elapsedNanos
    }
}
