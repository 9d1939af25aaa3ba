/*
 * Bilinearly samples a captured RGBA canvas at UV positions and builds a score grid from it. Each
 * grid cell turns its time index into one or two normal offsets from the scan line and its pitch
 * index into a tangent offset, then samples there. With two offsets, a combine function on
 * luminance picks one of the two samples.
 */
package dev.timefield.app.sonify

import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.engine.ScanGeometry
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.Vec2
import kotlin.math.abs
import kotlin.math.floor

object CanvasResampler {

    fun sample(canvas: CapturedCanvas, uv: Vec2): Cell {
        val inBounds = uv.x in 0f..1f && uv.y in 0f..1f
        val w = canvas.width
        val h = canvas.height
        // Pixel centres sit at half-integers, so with w = 4 a u of 0.5 gives fx = 1.5 and blends
        // pixels 1 and 2 equally.
        val fx = uv.x * w - 0.5f
        val fy = uv.y * h - 0.5f
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val tx = fx - x0
        val ty = fy - y0
        // Clamping repeats edge pixels for taps outside the image, e.g. u = 0 gives x0 = -1 and
        // both taps on column 0; inBounds still reports the miss.
        val x0c = x0.coerceIn(0, w - 1)
        val x1c = (x0 + 1).coerceIn(0, w - 1)
        val y0c = y0.coerceIn(0, h - 1)
        val y1c = (y0 + 1).coerceIn(0, h - 1)

        // Reads one channel of a row-major, four-bytes-per-pixel buffer as 0..1; only channels 0
        // to 2 are requested, so alpha is ignored.
        fun chan(x: Int, y: Int, c: Int): Float =
            (canvas.rgba[(y * w + x) * 4 + c].toInt() and 0xFF) / 255f

        fun mix(c: Int): Float {
            val top = chan(x0c, y0c, c) * (1 - tx) + chan(x1c, y0c, c) * tx
            val bot = chan(x0c, y1c, c) * (1 - tx) + chan(x1c, y1c, c) * tx
            return top * (1 - ty) + bot * ty
        }

        return Cell(mix(0), mix(1), mix(2), inBounds)
    }

    fun frontDs(geometry: PlaybackGeometry, columns: Int): Array<FloatArray> =
        Array(columns) { i -> playheadDs(geometry, frac(i, columns)) }

    /**
     * Spreads indices evenly over 0..1 inclusive; a single index sits at 0.
     */
    private fun frac(index: Int, count: Int): Float =
        if (count <= 1) 0f else index.toFloat() / (count - 1)

    private fun playheadDs(geometry: PlaybackGeometry, f: Float): FloatArray {
        val line = geometry.line
        val bPos = ScanGeometry.boundaryS(line, 1f)
        val bNeg = ScanGeometry.boundaryS(line, -1f)
        // Continuous mode returns one offset swept from -bNeg to bPos, e.g. bNeg = 0.3, bPos =
        // 0.7, f = 0.5 gives 0.2; OUTWARD and INWARD return two mirrored offsets growing from or
        // shrinking to zero; any other mode sweeps one offset from 0 to bPos.
        return when {
            geometry.continuous ->
                floatArrayOf(-bNeg + (bPos + bNeg) * f)
            geometry.scanMode == ScanMode.OUTWARD ->
                floatArrayOf(-f * bNeg, f * bPos)
            geometry.scanMode == ScanMode.INWARD ->
                floatArrayOf(-(1f - f) * bNeg, (1f - f) * bPos)
            else ->
                floatArrayOf(f * bPos)
        }
    }

    fun buildScoreGrid(
        canvas: CapturedCanvas,
        geometry: PlaybackGeometry,
        columns: Int,
        rows: Int,
        playbackOrder: PlaybackOrder = PlaybackOrder.TEMPORAL,
        rotate90: Boolean = false,
        reversePitchAxis: Boolean = false,
        combine: (Float, Float) -> Float = { a, b -> maxOf(a, b) },
    ): ScoreGrid {
        val line = geometry.line
        val origin = line.origin
        val normal = line.normal
        val tangent = line.tangent
        val seg = ScoreColumnGeometry.segment(origin, tangent)
        return ScoreGrid(
            columns,
            rows,
            Array(columns) { x ->
                Array(rows) { y ->
                    val timeIdx = if (rotate90) y else x
                    val timeCount = if (rotate90) rows else columns
                    val pitchIdx = if (rotate90) x else y
                    val pitchCount = if (rotate90) columns else rows
                    val t = ScoreColumnGeometry.tangentAt(seg, pitchIdx, pitchCount, reversePitchAxis)
                    val ds = playheadDs(geometry, frac(timeIdx, timeCount))
                    sampleCombined(canvas, origin, normal, tangent, ds, t, combine)
                }
            },
        )
    }

    // With two playheads, keeps the sample whose luminance is closest to the combined value.
    private fun sampleCombined(
        canvas: CapturedCanvas,
        origin: Vec2,
        normal: Vec2,
        tangent: Vec2,
        ds: FloatArray,
        t: Float,
        combine: (Float, Float) -> Float,
    ): Cell {
        val cellA = sample(canvas, origin + normal * ds[0] + tangent * t)
        if (ds.size == 1) return cellA
        val cellB = sample(canvas, origin + normal * ds[1] + tangent * t)
        // Out-of-bounds samples count as luminance 0; on a tie, cellA wins.
        val yA = if (cellA.inBounds) CellMapping.luminance(cellA.r, cellA.g, cellA.b) else 0f
        val yB = if (cellB.inBounds) CellMapping.luminance(cellB.r, cellB.g, cellB.b) else 0f
        val target = combine(yA, yB)
        return if (abs(target - yA) <= abs(target - yB)) cellA else cellB
    }
}
