package dev.timefield.app.engine

import kotlin.math.abs
import kotlin.math.sign

/**
 * Signed scan-position math on the unit square: a point P has position
 * s = dot(P − origin, normal) relative to a [ScanLine].
 */
internal object ScanGeometry {
    /**
     * A linear function on the square peaks at a corner, so these four points bound every signed
     * position.
     */
    private val CORNERS =
        listOf(Vec2(0f, 0f), Vec2(1f, 0f), Vec2(0f, 1f), Vec2(1f, 1f))

    /** Extreme signed corner coordinate along [direction] for [line], never below 0. */
    fun boundaryS(line: ScanLine, direction: Float): Float =
        CORNERS.maxOf { (it - line.origin).dot(line.normal) * direction }.coerceAtLeast(0f)

    /** Re-expresses signed coordinate [s] on [oldLine] in [newLine]'s signed scan units. */
    fun reexpressS(
        s: Float,
        oldLine: ScanLine,
        newLine: ScanLine,
    ): Float =
        (oldLine.origin + oldLine.normal * s - newLine.origin).dot(newLine.normal)

    /**
     * Maps a signed coordinate [s] onto the ring [−boundaryNeg, +boundaryPos], whose
     * circumference is the sum of the two boundaries. Returns 0 for an empty ring.
     */
    fun wrapToRing(
        s: Float,
        boundaryPos: Float,
        boundaryNeg: Float,
    ): Float {
        val ring = boundaryPos + boundaryNeg
        if (ring <= 0f) return 0f
        // Kotlin's % keeps the dividend's sign, so a negative w is shifted up below. With both
        // boundaries 0.5, s = 0.7 wraps to −0.3 and s = −0.8 wraps to 0.2.
        var w = (s + boundaryNeg) % ring
        // Keep the result in [0, ring).
        if (w != 0f && sign(w) != sign(ring)) w += ring
        return w - boundaryNeg
    }

    /**
     * Re-expresses [s] on [oldLine] as a coordinate on a rotated [newLine]. The candidates
     * are the unit-square chords of the front line at [s] and of the origin line, plus every
     * corner lying in the swept range 0 ≤ old-s·[direction] ≤ |[s]|. Their projections onto
     * [newLine] are taken, and the maximum is returned for a positive [direction], otherwise
     * the minimum. If neither chord touches the square, the front point itself is projected.
     */
    fun reexpressSRotated(
        s: Float,
        oldLine: ScanLine,
        newLine: ScanLine,
        direction: Float,
    ): Float {
        val p = oldLine.origin + oldLine.normal * s
        val frontSeg = clipToUnitSquare(p, oldLine.tangent)
        val originSeg = clipToUnitSquare(oldLine.origin, oldLine.tangent)
        if (frontSeg == null && originSeg == null) {
            return (p - newLine.origin).dot(newLine.normal)
        }
        val candidates = mutableListOf<Vec2>()
        if (frontSeg != null) {
            candidates += frontSeg.first
            candidates += frontSeg.second
        }
        if (originSeg != null) {
            candidates += originSeg.first
            candidates += originSeg.second
        }
        val absS = abs(s)
        // The chord ends plus these corners are the vertices of the clipped region between the
        // origin line and the front, and a projection peaks at a vertex.
        for (c in CORNERS) {
            val oldS = (c - oldLine.origin).dot(oldLine.normal)
            if (oldS * direction in 0f..absS) candidates += c
        }
        val projections = candidates.map { (it - newLine.origin).dot(newLine.normal) }
        // At least one chord was added, so the list holds two or more points and max/min cannot
        // throw.
        return if (direction > 0f) projections.max() else projections.min()
    }

    /**
     * Clips the line {origin + t·dir} to the unit square [0,1]² (Liang–Barsky).
     * Returns the entry and exit points in t-order, or null if the line misses the square.
     */
    fun clipToUnitSquare(
        origin: Vec2,
        dir: Vec2,
    ): Pair<Vec2, Vec2>? {
        var tEnter = Float.NEGATIVE_INFINITY
        var tExit = Float.POSITIVE_INFINITY
        // Liang–Barsky: the point origin+t·dir is inside the square when, for each slab,
        //   p_k·t ≤ q_k  where p = [−dirX, dirX, −dirY, dirY], q = [origin.x, 1−origin.x,
        //   origin.y, 1−origin.y]. Tighten [tEnter, tExit]; empty interval ⇒ miss.
        val p = floatArrayOf(-dir.x, dir.x, -dir.y, dir.y)
        val q = floatArrayOf(origin.x, 1f - origin.x, origin.y, 1f - origin.y)
        for (k in 0..3) {
            // A near-zero component means the line runs parallel to this slab, so it lies wholly
            // inside it or misses.
            if (abs(p[k]) < 1e-9f) {
                if (q[k] < 0f) return null // parallel to this slab and outside it
            } else {
                val t = q[k] / p[k]
                if (p[k] < 0f) {
                    if (t > tEnter) tEnter = t
                } else {
                    if (t < tExit) tExit = t
                }
            }
        }
        // Equal bounds mean the line only touches a corner, and the two returned points then
        // coincide.
        if (tEnter > tExit) return null
        val entry = Vec2(origin.x + dir.x * tEnter, origin.y + dir.y * tEnter)
        val exit = Vec2(origin.x + dir.x * tExit, origin.y + dir.y * tExit)
        return entry to exit
    }
}
