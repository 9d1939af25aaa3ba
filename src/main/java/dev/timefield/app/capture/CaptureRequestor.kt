package dev.timefield.app.capture

/**
 * Narrow contract for obtaining one captured canvas frame.
 */
interface CaptureRequestor {
    /**
     * Requests one canvas frame. [callback] receives the readback, or null if the canvas cannot be
     * captured.
     */
    fun requestCapture(callback: (CapturedCanvas?) -> Unit)
}
