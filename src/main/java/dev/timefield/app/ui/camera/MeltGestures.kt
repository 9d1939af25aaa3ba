package dev.timefield.app.ui.camera

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import dev.timefield.app.engine.Vec2
import dev.timefield.app.overlay.OverlayTransform
import dev.timefield.app.overlay.PreviewGeometry
import kotlin.math.hypot

/** Clamp an engine-space coordinate into the [0,1]^2 range. */
internal fun Vec2.clampUnit(): Vec2 = Vec2(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))

/** Wave speed for a stationary tap. */
private const val DEFAULT_WAVE_SPEED = 0.9f

/** Clamp range for a flick's normalized wave speed. */
private const val MIN_FLICK_WAVE_SPEED = 0.4f
private const val MAX_FLICK_WAVE_SPEED = 2.5f

/**
 * Tap, drag and flick handling over the preview:
 *  - a **tap** fires a wave at the tap point with [DEFAULT_WAVE_SPEED];
 *  - a **drag** past the touch slop holds a focal point under the finger ([onFocus]);
 *  - **releasing a drag** clears the focus and, if the release is fast enough,
 *    [onAim]-s the field in the release direction and fires a wave whose speed
 *    follows the flick's velocity.
 *
 * If the preview geometry changes mid-gesture, the focus is cleared and no wave fires.
 */
fun Modifier.meltGestures(
    geometry: State<PreviewGeometry?>,
    onWave: (origin: Vec2, nowNanos: Long, speed: Float) -> Unit,
    onFocus: (Vec2) -> Unit,
    onFocusCleared: () -> Unit,
    onAim: (Vec2) -> Unit,
): Modifier = pointerInput(Unit) {
    // The threshold depends on screen density, so it is converted to pixels inside the pointer
    // scope.
    val flickMinPxPerS = 600.dp.toPx()
    awaitEachGesture {
        val down = awaitFirstDown()
        // Without geometry the down is left unconsumed and the gesture is ignored.
        val g = geometry.value ?: return@awaitEachGesture
        val t = OverlayTransform.compute(g, size.width.toFloat(), size.height.toFloat())
        down.consume()

        val velocity = VelocityTracker()
        velocity.addPosition(down.uptimeMillis, down.position)
        val downEngine = t.screenToEngine(down.position.toVec2()).clampUnit()
        var moved = false
        var upEngine = downEngine

        if (geometry.value != g) {
            onFocusCleared()
            return@awaitEachGesture
        }

        while (true) {
            val event = awaitPointerEvent()
            // Release means no pointer is still pressed; while several are down, the first pressed
            // one is tracked.
            val primary = event.changes.firstOrNull { it.pressed } ?: run {
                // Released.
                val now = SystemClock.elapsedRealtimeNanos()
                if (!moved) {
                    onWave(downEngine, now, DEFAULT_WAVE_SPEED)
                } else {
                    onFocusCleared()
                    // Screen-space velocity in px/s; the direction is mapped into
                    // engine space and the speed normalized by the content width.
                    val v = velocity.calculateVelocity()
                    val speedPx = hypot(v.x, v.y)
                    if (speedPx > flickMinPxPerS) {
                        onAim(t.screenDirToEngineDir(Vec2(v.x, v.y)))
                        // Speed is in content widths per second, e.g. 1200 px/s over a 600 px wide
                        // content gives 2.0, kept within 0.4..2.5.
                        val speedNorm = (speedPx / t.contentWidth)
                            .coerceIn(MIN_FLICK_WAVE_SPEED, MAX_FLICK_WAVE_SPEED)
                        // The wave starts at the last dragged point, not at the down point.
                        onWave(upEngine, now, speedNorm)
                    }
                }
                return@awaitEachGesture
            }
            velocity.addPosition(primary.uptimeMillis, primary.position)
            // Once past the slop the gesture stays a drag, even if the finger comes back to the
            // start.
            if (!moved && (primary.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
            if (moved) {
                upEngine = t.screenToEngine(primary.position.toVec2()).clampUnit()
                onFocus(upEngine)
            }
            primary.consume()
            // Geometry changed mid-gesture: drop the focus and skip the wave.
            if (geometry.value != g) {
                onFocusCleared()
                // Leaving the loop ends the gesture with no wave; the next gesture starts only
                // after all pointers are up.
                break
            }
        }
    }
}
