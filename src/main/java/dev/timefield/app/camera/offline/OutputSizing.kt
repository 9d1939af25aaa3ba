/*
 * compute maps an OutputSize choice, the native dims and the source dims to a ScaledFrame: FILL
 * keeps the source size, FIT letterboxes the native aspect inside the source size, and NATIVE
 * scales the native dims to a 1080 long edge. All sizes pass through the even-snap helpers, so
 * each is even and at least 2.
 */
package dev.timefield.app.camera.offline

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Output sizing and frame scaling for offline export.
 *
 * [nativeWidth]/[nativeHeight] are the camera's natural buffer dims. Pass the natural dims
 * consistently; the helper is a pure function and doesn't care about landscape-vs-portrait
 * orientation.
 */
object OutputSizing {

    /** Long-edge size for [OutputSize.NATIVE]. */
    const val NATIVE_LONG_EDGE = 1080

    /** Minimum even-dimension floor used by the snap helpers. */
    private const val MIN_EVEN = 2

    fun compute(
        size: OutputSize,
        nativeWidth: Int,
        nativeHeight: Int,
        sourceWidth: Int,
        sourceHeight: Int,
    ): ScaledFrame {
        require(nativeWidth > 0 && nativeHeight > 0) { "native dims must be positive" }
        require(sourceWidth > 0 && sourceHeight > 0) { "source dims must be positive" }

        return when (size) {
            OutputSize.FILL -> {
                val w = sourceWidth.evenFloor()
                val h = sourceHeight.evenFloor()
                ScaledFrame(w, h, 0, 0, w, h)
            }
            OutputSize.FIT -> {
                val frameW = sourceWidth.evenFloor()
                val frameH = sourceHeight.evenFloor()
                // Example: native 1920x1080 in a 1080x1920 source gives scale 0.5625 and content
                // 1080x608, so destTop is (1920-608)/2 = 656 and destLeft is 0.
                val (contentW, contentH) = fitInside(nativeWidth, nativeHeight, frameW, frameH)
                ScaledFrame(
                    frameWidth = frameW,
                    frameHeight = frameH,
                    destLeft = (frameW - contentW) / 2,
                    destTop = (frameH - contentH) / 2,
                    destWidth = contentW,
                    destHeight = contentH,
                )
            }
            OutputSize.NATIVE -> {
                val longEdge = max(nativeWidth, nativeHeight)
                val scale = NATIVE_LONG_EDGE.toDouble() / longEdge.toDouble()
                // Example: native 1920x1080 gives scale 0.5625, width 1080 and height 607.5, which
                // rounds to 608 and stays even.
                val w = (nativeWidth * scale).evenRound()
                val h = (nativeHeight * scale).evenRound()
                ScaledFrame(w, h, 0, 0, w, h)
            }
        }
    }

    private fun fitInside(cw: Int, ch: Int, boxW: Int, boxH: Int): Pair<Int, Int> {
        val scale = min(boxW.toDouble() / cw, boxH.toDouble() / ch)
        // Clamped to the box so rounding up can never make the content larger than the frame, and
        // to 2 so a tiny side stays usable.
        val w = (cw * scale).evenRound().coerceIn(MIN_EVEN, boxW)
        val h = (ch * scale).evenRound().coerceIn(MIN_EVEN, boxH)
        return w to h
    }

    /**
     * Clears the low bit: 1081 becomes 1080, and 1 becomes 0, which is then lifted to 2.
     */
    private fun Int.evenFloor(): Int = (this and 1.inv()).coerceAtLeast(MIN_EVEN)
    private fun Double.evenRound(): Int = (roundToInt().let { it and 1.inv() }).coerceAtLeast(MIN_EVEN)
}
