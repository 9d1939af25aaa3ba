package dev.timefield.app.camera

/**
 * Coalesces OS orientation ticks so a mid-scan rotation is applied **exactly once**,
 * at the next point where the scan goes idle.
 *
 * While a scan is in flight an orientation change is held in [pending] and only promoted
 * to [applied] once the scan goes idle. A rotate-back to [applied] drops any pending change.
 * Idle → apply immediately. The caller acts on a returned value.
 */
class OrientationGate {
    /**
     * Starts at NONE, so the first tick always differs and is applied or held.
     */
    var applied: Int = NONE
        private set
    private var pending: Int? = null

    /**
     * OS orientation tick. Returns the rotation to **apply now**, or null to hold (scan busy)
     * or skip (already current, or a rotate-back that cancels a pending flip).
     */
    fun onRotation(rotation: Int, scanBusy: Boolean): Int? {
        // A tick matching applied cancels any pending change, even mid-scan.
        if (rotation == applied) { pending = null; return null }
        return if (scanBusy) {
            // Only the latest busy tick is kept: 90 then 180 during a scan applies just 180 at
            // idle.
            pending = rotation
            null
        } else {
            applied = rotation
            pending = null
            rotation
        }
    }

    /**
     * The scan went idle — promote any held change. Returns the newly-stable rotation,
     * or null if none pending.
     */
    fun onScanBusyChanged(scanBusy: Boolean): Int? {
        // Busy notifications leave pending untouched.
        if (scanBusy) return null
        val p = pending ?: return null
        pending = null
        if (p == applied) return null // rotated back during the scan — nothing to apply
        applied = p
        return p
    }

    companion object {
        const val NONE = -1
    }
}
