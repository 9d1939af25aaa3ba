package dev.timefield.app.camera

import androidx.camera.core.CameraEffect
import dev.timefield.app.gl.RenderThread

/**
 * A `CameraEffect` that routes the Preview stream into [TimefieldSurfaceProcessor] on the render thread;
 * processing errors are passed to [onError].
 */
class PreviewOnlyTimefieldEffect(
    renderThread: RenderThread,
    processor: TimefieldSurfaceProcessor,
    onError: (Throwable) -> Unit,
) : CameraEffect(
    CameraEffect.PREVIEW,
    1,
    1,
    renderThread.executor,
    processor,
    { error -> onError(error) },
)
