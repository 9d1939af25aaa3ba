package dev.timefield.app.engine

object CanvasPolicy {
    // A finished scan keeps its canvas; any other state aborts and reallocates.
    fun onCameraRestart(status: ScanStatus): CanvasAction =
        if (status == ScanStatus.DONE) CanvasAction.KEEP else CanvasAction.ABORT_AND_REALLOCATE

    /**
     * RUNNING and PAUSED abort on any dimension or content transform change; with no change, every
     * status keeps its canvas.
     */
    fun onTransformChange(status: ScanStatus, dimsChanged: Boolean, contentTransformChanged: Boolean): CanvasAction =
        when (status) {
            ScanStatus.DONE -> CanvasAction.KEEP
            ScanStatus.RUNNING, ScanStatus.PAUSED ->
                if (dimsChanged || contentTransformChanged) CanvasAction.ABORT_AND_REALLOCATE else CanvasAction.KEEP
            // IDLE: reallocate only when the dimensions changed.
            ScanStatus.IDLE -> if (dimsChanged) CanvasAction.REALLOCATE else CanvasAction.KEEP
        }
}
