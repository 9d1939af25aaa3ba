package dev.timefield.app.engine

/**
 * Pure per-frame Δt clock.
 *
 * dt is defined as `(current.timestamp - previous.timestamp)`.
 * The first observed frame returns 0L, not a full frame interval.
 */
class ScanClock {

    private var lastTimestampNanos: Long = NO_TIMESTAMP

    /**
     * Observes one display frame. Returns `currentTimestampNanos -
     * previousTimestampNanos` for frames 2+, or 0L for the very first frame.
     *
     * Clamped at 0L below: a non-monotonic timestamp must never feed a negative dt.
     */
    fun onFrame(timestampNanos: Long): Long {
        val previous = lastTimestampNanos
        // A real timestamp equal to Long.MIN_VALUE would also read as a first frame.
        val dt = if (previous == NO_TIMESTAMP) {
            0L
        } else {
            (timestampNanos - previous).coerceAtLeast(0L)
        }
        // Stored even when dt was clamped, so a backwards timestamp becomes the baseline for the
        // next delta.
        lastTimestampNanos = timestampNanos
        return dt
    }

    /** Drop the timestamp history. */
    fun reset() {
        // The next onFrame after reset returns 0L, like the very first frame.
        lastTimestampNanos = NO_TIMESTAMP
    }

    private companion object {
        /** Sentinel for "no frame observed yet". */
        const val NO_TIMESTAMP: Long = Long.MIN_VALUE
    }
}
