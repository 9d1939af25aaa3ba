package dev.timefield.app.engine

// Accumulate canvas size choices. longEdgePx caps the longer of the rotation-corrected display
// dimensions; the shorter edge follows the input's aspect ratio. longEdgePx == 0 means "match the
// input resolution" - no cap is applied (see CanvasResolver).
enum class CanvasResolution(val label: String, val longEdgePx: Int) {
    /**
     * NATIVE's 0 is the no-cap sentinel, so available always lists it.
     */
    NATIVE("Match input", 0),
    P540("540p", 960),
    P720("720p", 1280),
    P1080("1080p", 1920),
    P1440("1440p", 2560),
}
