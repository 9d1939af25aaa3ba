package dev.timefield.app.engine

/**
 * Device-agnostic outline geometry of the shaped slit front, for overlay drawing.
 */
object ShapeOverlay {

    /**
     * Samples the slit front as a polyline: for each of [n] samples along the tangent, the point
     * `origin + t*tangent + (disp(t) + s)*normal`, where `disp(t)` is [SlitShape.displacementAt]
     * under the given [shape]. Line-local `t` is mapped uniformly over `[tStart, tEnd]`; [n] must be ≥ 2.
     */
    fun sampleFrontPolyline(
        line: ScanLine,
        s: Float,
        shape: SlitShape,
        tStart: Float = 0f,
        tEnd: Float = 1f,
        n: Int = 64,
    ): List<Vec2> {
        // The step divides by n - 1, so n = 1 would produce 0/0 = NaN.
        require(n >= 2) { "need >= 2 samples, got $n" }
        return (0 until n).map { i ->
            val t = tStart + (tEnd - tStart) * (i.toFloat() / (n - 1))
            // Both ends are included. With n = 3 over [0, 1], t is 0, 0.5 and 1. [s] shifts the
            // whole front along the normal.
            line.origin + line.tangent * t + line.normal * (shape.displacementAt(t) + s)
        }
    }
}
