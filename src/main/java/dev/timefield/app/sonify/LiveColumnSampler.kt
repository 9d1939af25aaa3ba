package dev.timefield.app.sonify

import dev.timefield.app.engine.ScanLine

/**
 * Samples one column of [n] bins along a [ScanLine] from live YUV planes and writes the
 * per-bin amplitude, pan and (optionally) RGB into caller-owned buffers.
 *
 * Each bin averages [subSamples] taps spread across the slit width. Taps are mapped from
 * display uv to buffer uv via [BandTapGeometry.displayUvToBuffer]; taps outside the buffer
 * rect are skipped. Bins with no in-bounds tap emit `amplitude = 0, pan = 0, rgb = 0` and
 * report `inBoundsOut[i] = false`. In-bounds bins: `amplitude = shapeAmplitude(luma) ·
 * equalLoudnessTilt(i, n, tiltDbPerOctave)`, `pan = pan(r, g, stereoWidth)`.
 *
 * Not thread-safe: the scratch buffers are reused across [fill] calls.
 */
class LiveColumnSampler(
    val n: Int = 128,
    val subSamples: Int = 4,
    private val amplitudeCurve: CellMapping.AmplitudeCurve = CellMapping.AmplitudeCurve(),
    private val stereoWidth: Float = 0.6f,
    private val tiltDbPerOctave: Float = 3f,
    private val reversePitchAxis: Boolean = false,
) {
    /**
     * With n == 1, tangentAt returns 0, so the single bin samples at the line origin rather than
     * along the clipped segment.
     */
    init {
        require(n >= 1) { "n must be >= 1 (got $n)" }
        require(subSamples >= 1) { "subSamples must be >= 1 (got $subSamples)" }
    }

    // Reused scratches so [fill] does not allocate per tap.
    private val rgbScratch = FloatArray(3)
    private val qScratch = FloatArray(2)

    /**
     * Read one [line]'s slit column from the live [planes] into the caller's buffers.
     * [ampOut]/[panOut] must hold [n] floats; [rgbOut], if non-null, `3n` (r, g, b per bin);
     * [inBoundsOut], if non-null, `n`.
     */
    fun fill(
        line: ScanLine,
        sourceOffsetS: Float,
        slitWidth: Float,
        planes: YuvPlanes,
        rotationDegrees: Int,
        mirrored: Boolean,
        ampOut: FloatArray,
        panOut: FloatArray,
        rgbOut: FloatArray?,
        inBoundsOut: BooleanArray? = null,
    ) {
        val origin = line.origin
        val tangent = line.tangent
        val normal = line.normal
        // Computed once per fill. A line that misses the unit square gives (0, 0), so every bin
        // samples at the origin.
        val seg = ScoreColumnGeometry.segment(origin, tangent)
        for (i in 0 until n) {
            val t = ScoreColumnGeometry.tangentAt(seg, i, n, reversePitchAxis)
            // Average subSamples taps spread across the slit width, centered on sourceOffsetS.
            var rSum = 0f; var gSum = 0f; var bSum = 0f; var inCount = 0
            for (s in 0 until subSamples) {
                // Tap offsets are cell centers across the slit and never reach its edges. For
                // example, subSamples = 4 gives -0.375, -0.125, 0.125 and 0.375 slit widths.
                val centered = if (subSamples == 1) 0f else ((s + 0.5f) / subSamples - 0.5f)
                val tapOffsetS = sourceOffsetS + centered * slitWidth
                val px = origin.x + tangent.x * t + normal.x * tapOffsetS
                val py = origin.y + tangent.y * t + normal.y * tapOffsetS
                BandTapGeometry.displayUvToBuffer(px, py, rotationDegrees, mirrored, qScratch)
                val ux = qScratch[0]; val uy = qScratch[1]
                // Bounds are inclusive, so a tap exactly on an edge (0 or 1) still counts.
                if (ux < 0f || ux > 1f || uy < 0f || uy > 1f) continue // off sampled band
                sampleRgb(planes, ux, uy, rgbScratch)
                rSum += rgbScratch[0]; gSum += rgbScratch[1]; bSum += rgbScratch[2]; inCount++
            }
            val r: Float; val g: Float; val b: Float
            if (inCount > 0) {
                // Only reached with at least one tap, so the division never sees zero.
                val inv = 1f / inCount
                r = rSum * inv; g = gSum * inv; b = bSum * inv
                val luma = CellMapping.luminance(r, g, b)
                ampOut[i] = CellMapping.shapeAmplitude(luma, amplitudeCurve) *
                    CellMapping.equalLoudnessTilt(i, n, tiltDbPerOctave)
                panOut[i] = CellMapping.pan(r, g, stereoWidth)
            } else {
                r = 0f; g = 0f; b = 0f
                ampOut[i] = 0f
                panOut[i] = 0f
            }
            if (rgbOut != null) {
                rgbOut[i * 3] = r
                rgbOut[i * 3 + 1] = g
                rgbOut[i * 3 + 2] = b
            }
            // Written for every bin, so stale flags from an earlier call are always overwritten.
            inBoundsOut?.set(i, inCount > 0)
        }
    }

    private fun sampleRgb(planes: YuvPlanes, qx: Float, qy: Float, out: FloatArray) {
        val crop = planes.cropRect
        // Truncates toward zero, then clamps to the full plane. For example, qx = 0.5 with crop
        // left 0 and width 640 gives px = 320.
        val px = (crop.left + (qx * crop.width).toInt()).coerceIn(0, planes.width - 1)
        val py = (crop.top + (qy * crop.height).toInt()).coerceIn(0, planes.height - 1)
        // U/V are subsampled by 2 relative to Y; index them with the chroma row and pixel strides.
        val y = (planes.y[py * planes.yRowStride + px].toInt() and 0xFF) / 255f
        // Halving selects the shared chroma sample. For example, px = 5 and py = 7 read chroma row
        // 3, column 2.
        val uvIndex = (py / 2) * planes.uvRowStride + (px / 2) * planes.uvPixelStride
        val u = (planes.u[uvIndex].toInt() and 0xFF) / 255f
        val v = (planes.v[uvIndex].toInt() and 0xFF) / 255f
        YuvToRgb.convert(y, u, v, out)
    }
}
