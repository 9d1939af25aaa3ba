package dev.timefield.app.gl

import kotlin.math.abs

/**
 * The camera texture transform. All matrices are 4x4 column-major (`m[col * 4 + row]`), the
 * layout GL takes untransposed, acting on UVs `(u, v, 0, 1)` with v pointing up.
 *
 * The camera buffer arrives sideways for most sensor orientations: CameraX's transformation info
 * gives the clockwise rotation that turns the buffer upright, and whether the upright image is
 * mirrored (front camera). The canvas and every output are laid out upright, so sampling needs
 * the opposite map, from an upright UV to the buffer UV, followed by the SurfaceTexture's own
 * matrix (its row flip and crop).
 */
object TransformMatrices {

    /**
     * The orientation a texture matrix bakes in, read back by [decompose]: the clockwise
     * rotation (0, 90, 180 or 270) of content it turns upright, and whether it mirrors.
     */
    data class TexOrientation(val rotationDegrees: Int, val mirrored: Boolean)

    /**
     * Writes into [out] the map from an upright canvas UV to the camera texture coordinate:
     * `texMatrix * R`, where R undoes the upright rotation ([rotationDegrees] clockwise) and,
     * when [mirrored], the horizontal mirror. [scratch] holds R; both arrays hold 16 floats and
     * neither may be [texMatrix].
     */
    fun composeCam(
        out: FloatArray,
        scratch: FloatArray,
        texMatrix: FloatArray,
        rotationDegrees: Int,
        mirrored: Boolean,
    ) {
        uprightToBuffer(scratch, rotationDegrees, mirrored)
        multiply(out, texMatrix, scratch)
    }

    /**
     * The rotation and mirroring a SurfaceTexture [texMatrix] bakes in, on top of the usual row
     * flip every such matrix carries. Entries are snapped to -1/0/1, so a crop's scale does not
     * matter; a matrix without an orientation (all zeros) reads as 0, unmirrored.
     */
    fun decompose(texMatrix: FloatArray): TexOrientation {
        // The 2x2 linear part with the row flip diag(1, -1) taken off the left: F * T.
        val a = snap(texMatrix[0])    // col 0, row 0
        val b = snap(-texMatrix[1])   // col 0, row 1
        val c = snap(texMatrix[4])    // col 1, row 0
        val d = snap(-texMatrix[5])   // col 1, row 1
        val mirrored = a * d - b * c < 0
        // A buffer rotated by theta clockwise is sampled through a counter-clockwise rotation of
        // the upright UV: column 0 is (cos, sin), and (-cos, -sin) after a mirror of u.
        val cos = if (mirrored) -a else a
        val sin = if (mirrored) -b else b
        val degrees = when {
            cos > 0 -> 0
            sin > 0 -> 90
            cos < 0 -> 180
            sin < 0 -> 270
            else -> 0
        }
        return TexOrientation(degrees, mirrored)
    }

    private fun snap(v: Float): Int = if (abs(v) < 0.5f) 0 else if (v > 0f) 1 else -1

    /**
     * [m] := the map from an upright UV to the buffer UV: mirror u first (the mirror is seen in
     * the upright image), then rotate counter-clockwise by [rotationDegrees] about (0.5, 0.5).
     * Quarter turns use exact 0/±1 entries.
     */
    private fun uprightToBuffer(m: FloatArray, rotationDegrees: Int, mirrored: Boolean) {
        val (cos, sin) = when (Math.floorMod(rotationDegrees, 360)) {
            90 -> 0f to 1f
            180 -> -1f to 0f
            270 -> 0f to -1f
            else -> 1f to 0f
        }
        val mu = if (mirrored) -1f else 1f
        // Linear part L = Rot * diag(mu, 1), columns (mu*cos, mu*sin) and (-sin, cos); the
        // translation keeps the centre fixed: t = c - L c with c = (0.5, 0.5).
        val l00 = mu * cos; val l10 = mu * sin
        val l01 = -sin; val l11 = cos
        m.fill(0f)
        m[0] = l00; m[1] = l10
        m[4] = l01; m[5] = l11
        m[10] = 1f
        m[12] = 0.5f - 0.5f * (l00 + l01)
        m[13] = 0.5f - 0.5f * (l10 + l11)
        m[15] = 1f
    }

    /** [out] := [lhs] * [rhs], all column-major; [out] must be neither input. */
    private fun multiply(out: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (col in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) sum += lhs[k * 4 + row] * rhs[col * 4 + k]
                out[col * 4 + row] = sum
            }
        }
    }
}
