package dev.timefield.app.gl

object LetterboxMath {

    /** @return (sx, sy) - uniform-aspect scale of canvas within the surface. */
    fun scale(canvasW: Int, canvasH: Int, surfW: Int, surfH: Int): Pair<Float, Float> {
        val ca = canvasW.toFloat() / canvasH
        val sa = surfW.toFloat() / surfH
        // Example: a 1:1 canvas on a 2:1 surface gives sa = 2 > ca = 1, so the scale is (0.5, 1),
        // pillarboxed.
        return if (sa > ca) ca / sa to 1f else 1f to sa / ca
    }
}
