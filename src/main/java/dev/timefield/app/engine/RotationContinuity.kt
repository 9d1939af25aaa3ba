package dev.timefield.app.engine

/**
 * How the wrapping previous→current wedge arc is filled across the 0/360 seam.
 */
enum class RotationContinuity(val label: String) {
    /**
     * label holds readable text per constant; ordering carries no meaning here.
     */
    STRICT("Strict"),
    WEDGE_FILL("Wedge fill"),
    REWRITE("Rewrite"),
}
