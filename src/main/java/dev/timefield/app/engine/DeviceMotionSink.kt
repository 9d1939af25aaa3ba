package dev.timefield.app.engine

/** Seam that exposes the current device-motion snapshot. */
fun interface DeviceMotionSink {
    fun current(): DeviceMotionSnapshot

    companion object {
        // Sink that always reports a still field.
        val None = DeviceMotionSink { DeviceMotionSnapshot.ZERO }
    }
}
