package dev.timefield.app.camera.offline

/** How the engine's native output shape is scaled into the saved frame ([OutputSizing]). */
enum class OutputSize {
    /** The saved frame takes the source clip's size; the native output is stretched to fill it. */
    FILL,

    /** The saved frame takes the source clip's size; the native output is letterboxed inside it. */
    FIT,

    /** The native output's own shape, scaled to a [OutputSizing.NATIVE_LONG_EDGE] long edge. */
    NATIVE,
}
