package dev.timefield.app.ui.camera

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A pointer handler that consumes every change it receives, so any touch that lands
 * within its bounds is claimed there.
 */
internal object AutoFadeControlsHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer-input coroutine is cancelled. Handlers that check isConsumed,
            // such as detectTapGestures, skip the consumed changes.
            while (true) {
                val event = awaitPointerEvent()
                // Consume each change so the touch is claimed.
                for (change in event.changes) change.consume()
            }
        }
    }
}
