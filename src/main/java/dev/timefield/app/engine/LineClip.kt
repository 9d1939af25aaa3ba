package dev.timefield.app.engine

/** Clips an infinite line against an axis-aligned rectangle. Pure. */
object LineClip {
    /**
     * The parameter interval `(t0, t1)`, t0 ≤ t1, over which `origin + t·dir` lies inside the
     * rectangle [l, r] × [t, b] (either order of each pair); null when the line misses it or
     * [dir] is zero.
     */
    fun clipInterval(origin: Vec2, dir: Vec2, l: Float, t: Float, r: Float, b: Float): Pair<Float, Float>? {
        var t0 = Float.NEGATIVE_INFINITY
        var t1 = Float.POSITIVE_INFINITY
        // One slab per axis: a line parallel to it must start inside the slab, otherwise it
        // enters and leaves at the two slab planes.
        fun slab(o: Float, d: Float, lo: Float, hi: Float): Boolean {
            val mn = minOf(lo, hi); val mx = maxOf(lo, hi)
            if (d == 0f) return o in mn..mx
            val a = (mn - o) / d; val c = (mx - o) / d
            t0 = maxOf(t0, minOf(a, c)); t1 = minOf(t1, maxOf(a, c))
            return true
        }
        if (!slab(origin.x, dir.x, l, r) || !slab(origin.y, dir.y, t, b)) return null
        if (t0 == Float.NEGATIVE_INFINITY || t0 > t1) return null
        return t0 to t1
    }
}
