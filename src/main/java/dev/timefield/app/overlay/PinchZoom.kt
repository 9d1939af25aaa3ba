package dev.timefield.app.overlay

import dev.timefield.app.engine.Vec2

/** Pinch zoom math: the pointer span and the clamped ratio update. */
object PinchZoom {
    /** The largest pairwise distance between pointers in px; null when fewer than two are down. */
    fun span(points: List<Vec2>): Float? {
        if (points.size < 2) return null
        var max = 0f
        // Checks all pairs in O(n²). Taking the widest pair means extra fingers can only enlarge
        // the span.
        for (i in points.indices) for (j in i + 1 until points.size) {
            val d = (points[i] - points[j]).length
            if (d > max) max = d
        }
        return max
    }

    /** Applies a scale factor to the ratio, clamped to [min, max]; non-finite or
     *  non-positive factors leave it unchanged. */
    fun updateRatio(current: Float, scaleFactor: Float, min: Float, max: Float): Float {
        // Zero, negative or NaN factors would collapse or poison the ratio. A valid factor always
        // clamps, so an out-of-range current is pulled into [min, max].
        if (scaleFactor.isNaN() || scaleFactor.isInfinite() || scaleFactor <= 0f) return current
        return (current * scaleFactor).coerceIn(min, max)
    }
}
