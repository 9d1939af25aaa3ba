package dev.timefield.app.camera

import androidx.camera.core.CameraEffect
import dev.timefield.app.gl.RenderThread

/**
 * The camera effect that feeds the live camera frames for preview and video
 * capture through [processor] on [renderThread]'s executor, so preview and
 * recording share one pipeline. Errors from the effect are passed to [onError].
 */
class TimefieldEffect(
    renderThread: RenderThread,
    processor: TimefieldSurfaceProcessor,
    onError: (Throwable) -> Unit,
) : CameraEffect(
    /* targets = */ PREVIEW or VIDEO_CAPTURE,
    /* outputOption = */ 1,
    /* transformation = */ 1,
    /* executor = */ renderThread.executor,
    /* surfaceProcessor = */ processor,
    /* errorListener = */ { error -> onError(error) },
)
