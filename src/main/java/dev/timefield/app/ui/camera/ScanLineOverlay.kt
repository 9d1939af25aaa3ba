/*
 * Draws an editable scan line and its front replicas over a camera preview, and routes touches on
 * the same full-size Spacer to the line, tap and pinch callbacks. The gesture modifier and the
 * draw pass share gestureLine: while it holds a line, that line is drawn instead of the
 * snapshot's, so a drag shows before it reaches onLineEdited. Snapshot and geometry are read as
 * State inside drawBehind, so a change to either redraws the overlay. Each draw builds an
 * OverlayTransform from the preview geometry and the canvas size, and every engine point goes
 * through it to reach screen pixels.
 */
package dev.timefield.app.ui.camera

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ShapeOverlay
import dev.timefield.app.engine.SlitShape
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.overlay.LineHitTest
import dev.timefield.app.overlay.OverlayTransform
import dev.timefield.app.overlay.PreviewGeometry

/** Color of the front replicas. */
private val FrontColor = Color(0xFFFFC107)

/**
 * Compose overlay that draws the editable scan line and its front replicas.
 *
 * Engine coordinates are converted to view pixels with [OverlayTransform.engineToScreen].
 * While a drag is in flight the overlay renders the pending [ScanLine] held in the gesture state.
 */
@Composable
fun ScanLineOverlay(
    snapshot: State<UiSnapshot>,
    geometry: State<PreviewGeometry?>,
    lineLocked: Boolean,
    uiAlpha: Float,
    lineHidden: Boolean,
    onLineEdited: (ScanLine) -> Unit,
    onCameraTap: (Vec2, Vec2) -> Unit,
    onPinchZoom: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Line being dragged, if any; shared with the gesture handler.
    val gestureLine = remember { mutableStateOf<ScanLine?>(null) }
    // A hidden line is handed to the gesture handler as locked, the same as an explicitly locked
    // one.
    Spacer(
        modifier
            .fillMaxSize()
            .lineGestures(
                snapshot = snapshot,
                geometry = geometry,
                lineLocked = lineLocked || lineHidden,
                gestureLine = gestureLine,
                onLineEdited = onLineEdited,
                onCameraTap = onCameraTap,
                onPinchZoom = onPinchZoom,
            )
            .drawBehind {
                // This return comes before all drawing, so hiding the line also hides every front
                // replica.
                if (lineHidden) return@drawBehind
                // Nothing is drawn until preview geometry is known, because the transform cannot
                // be built without it.
                val g = geometry.value ?: return@drawBehind
                val t = OverlayTransform.compute(g, size.width, size.height)
                val snap = snapshot.value
                // A line being dragged takes precedence over the committed one, and the replicas
                // below are offset from it too.
                val line = gestureLine.value ?: snap.line
                // Clamping keeps the fade in range: 1.4 becomes 1 and -0.2 becomes 0. The front
                // color multiplies its own alpha by this value, so both colors fade together.
                val alpha = uiAlpha.coerceIn(0f, 1f)
                val inkColor = Color.White.copy(alpha = alpha)
                val frontColor = FrontColor.copy(alpha = FrontColor.alpha * alpha)

                // Main line.
                val seg = LineHitTest.screenSegment(line, t)
                // When no screen segment is returned, both the line and its origin dot are
                // skipped, but the replicas are still drawn.
                if (seg != null) {
                    val (a, b) = seg
                    drawLine(
                        color = inkColor,
                        start = a.toOffset(),
                        end = b.toOffset(),
                        strokeWidth = 2.dp.toPx(),
                    )
                    // Dot at the line origin.
                    drawCircle(
                        color = inkColor,
                        radius = 5.dp.toPx(),
                        center = t.engineToScreen(line.origin).toOffset(),
                    )
                }

                // Front replicas. Plain slit: a straight, parallel copy at each position offset.
                // Shaped slit: the replica is clipped to the unit rectangle first, then sampled
                // as a polyline over that span.
                for (s in snap.frontS) {
                    if (snap.shape is SlitShape.None) {
                        // Shifts the origin along the normal by s, so s = 0 lies on the main line
                        // itself.
                        val frontLine = line.copy(origin = line.origin + line.normal * s)
                        val frontSeg = LineHitTest.screenSegment(frontLine, t) ?: continue
                        drawLine(
                            color = frontColor,
                            start = frontSeg.first.toOffset(),
                            end = frontSeg.second.toOffset(),
                            strokeWidth = 1.5f.dp.toPx(),
                        )
                    } else {
                        val frontOrigin = line.origin + line.normal * s
                        val clipped =
                            LineHitTest.clipToRect(frontOrigin, line.tangent, 0f, 0f, 1f, 1f)
                                ?: continue
                        // Projecting each clipped endpoint onto the tangent, measured from the
                        // main line's origin, gives the span tMin..tMax that is handed to the
                        // shape sampler.
                        val tMin = (clipped.first - line.origin).dot(line.tangent)
                        val tMax = (clipped.second - line.origin).dot(line.tangent)
                        val pts = ShapeOverlay.sampleFrontPolyline(line, s, snap.shape, tMin, tMax)
                        var prev = t.engineToScreen(pts.first()).toOffset()
                        // Consecutive samples are joined by short segments, so a single sample
                        // draws nothing.
                        for (i in 1 until pts.size) {
                            val next = t.engineToScreen(pts[i]).toOffset()
                            drawLine(
                                color = frontColor,
                                start = prev,
                                end = next,
                                strokeWidth = 1.5f.dp.toPx(),
                            )
                            // Carrying the end point forward chains the segments into one
                            // continuous polyline.
                            prev = next
                        }
                    }
                }
            },
    )
}
