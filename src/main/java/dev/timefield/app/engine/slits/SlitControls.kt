package dev.timefield.app.engine.slits

/**
 * Everything a runner needs to know about a run, and nothing about where pixels come
 * from or go to.
 */
data class SlitControls(
    val axis: SlitAxis = SlitAxis.X,
    /**
     * Reads the source frames from last to first.
     */
    val reverseOrder: Boolean = false,
    /**
     * Inverts the direction of the effect.
     */
    val invertEffect: Boolean = false,
    /** Seeds every output buffer with the first source frame. */
    val firstImage: Boolean = false,
    val outputFormat: String = "png",
) {
    /**
     * Axis and inversion come from one direction, so the two always agree.
     */
    companion object {
        /** Builds the controls whose axis and inversion follow from [direction]. */
        fun forTimeOffset(
            direction: SlitDirection,
            reverseOrder: Boolean = false,
            firstImage: Boolean = false,
            outputFormat: String = "png",
        ): SlitControls =
            SlitControls(
                axis = direction.axis,
                reverseOrder = reverseOrder,
                invertEffect = direction.invertEffect,
                firstImage = firstImage,
                outputFormat = outputFormat,
            )
    }
}
