package dev.timefield.app.ui.camera

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.overlay.GestureRouter
import dev.timefield.app.overlay.LineGestureSession
import dev.timefield.app.overlay.MeteringMath
import dev.timefield.app.overlay.OverlayTransform
import dev.timefield.app.overlay.PinchZoom
import dev.timefield.app.overlay.PreviewGeometry
import dev.timefield.app.overlay.SurfaceGestureOwner
import dev.timefield.app.overlay.TapTracker

/** Hit half-width around the line while idle, and the narrower one during a scan. */
private val IDLE_LINE_BAND = 24.dp
private val SCAN_LINE_BAND = 16.dp

/**
 * Pointer handling of the scan-line overlay. Each gesture goes to one owner, chosen at the first
 * down by [GestureRouter]:
 *  - **line** (an unlocked line under the finger): one finger drags it, two fingers rotate and
 *    drag it ([LineGestureSession]). Every new line is shown through [gestureLine] and sent to
 *    [onLineEdited]; [gestureLine] is cleared when the last finger lifts;
 *  - **camera** (anything else): a tap meters at that point, [onCameraTap] getting the point in
 *    content-rect pixels and the content size; two fingers pinch-zoom, [onPinchZoom] getting the
 *    span ratio since the previous event.
 *
 * Without preview geometry the gesture is ignored.
 */
internal fun Modifier.lineGestures(
    snapshot: State<UiSnapshot>,
    geometry: State<PreviewGeometry?>,
    lineLocked: Boolean,
    gestureLine: MutableState<ScanLine?>,
    onLineEdited: (ScanLine) -> Unit,
    onCameraTap: (Vec2, Vec2) -> Unit,
    onPinchZoom: (Float) -> Unit,
): Modifier = pointerInput(lineLocked) {
    val idleBandPx = IDLE_LINE_BAND.toPx()
    val scanBandPx = SCAN_LINE_BAND.toPx()
    awaitEachGesture {
        val down = awaitFirstDown()
        val g = geometry.value ?: return@awaitEachGesture
        val t = OverlayTransform.compute(g, size.width.toFloat(), size.height.toFloat())
        val snap = snapshot.value
        val scanning = snap.status == ScanStatus.RUNNING || snap.status == ScanStatus.PAUSED
        val downAt = down.position.toVec2()
        down.consume()
        if (GestureRouter.routeDown(downAt, snap.line, t, scanning, lineLocked, idleBandPx, scanBandPx) ==
            SurfaceGestureOwner.LINE
        ) {
            val session = LineGestureSession(snap.line, t)
            session.onPointers(listOf(downAt))
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }.map { it.position.toVec2() }
                event.changes.forEach { it.consume() }
                if (pressed.isEmpty()) break
                val before = session.line
                val line = session.onPointers(pressed)
                // Only real moves are sent, so a finger resting still submits nothing.
                if (line != before) {
                    gestureLine.value = line
                    onLineEdited(line)
                }
            }
            gestureLine.value = null
        } else {
            val tap = TapTracker(downAt, viewConfiguration.touchSlop)
            var lastSpan: Float? = null
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }.map { it.position.toVec2() }
                event.changes.forEach { it.consume() }
                // The release frame is not fed to the tracker: no pointer would cancel the tap.
                if (pressed.isEmpty()) break
                tap.onPointers(pressed)
                val span = PinchZoom.span(pressed)
                // The ratio is taken between consecutive two-finger frames, so a finger landing
                // or lifting never counts as a zoom step.
                val prev = lastSpan
                if (span != null && prev != null && prev > 0f) onPinchZoom(span / prev)
                lastSpan = span
            }
            if (tap.isTap) {
                MeteringMath.tapToContentPx(downAt, t)?.let { onCameraTap(it, Vec2(t.contentWidth, t.contentHeight)) }
            }
        }
    }
}
