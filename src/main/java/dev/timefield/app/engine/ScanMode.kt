package dev.timefield.app.engine

/** The available scan modes, each with a display label. */
enum class ScanMode(val label: String) {
    /**
     * Reordering these constants changes each one's ordinal and compareTo order.
     */
    CLASSIC("Classic"),
    OUTWARD("Outward"),
    INWARD("Inward"),
    DUAL_SIDED("Dual-sided"),
}
