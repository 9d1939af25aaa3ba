package dev.timefield.app.engine

// glCode is the numeric mode value handed to the shader.
enum class CompositeMode(val glCode: Int, val label: String) {
    /**
     * glCode matches declaration order; next() cycles by ordinal, so reordering changes the cycle,
     * not the codes.
     */
    REPLACE(0, "Replace"),
    ALPHA(1, "Alpha"),
    LIGHTEN(2, "Lighten"),
    DARKEN(3, "Darken"),
    DIFFERENCE(4, "Difference");

    // Cycles to the following mode, wrapping around after the last one.
    fun next(): CompositeMode = entries[(ordinal + 1) % entries.size]
}
