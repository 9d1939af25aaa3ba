package dev.timefield.app.engine

/**
 * Receives the device motion toggles (device motion, jiggle, tilt-move) and the jiggle and move gains.
 */
interface DeviceMotionConfigSink {
    /**
     * Jiggle and move each have a gain setter separate from their toggles.
     */
    fun setDeviceMotionEnabled(on: Boolean)
    fun setJiggleEnabled(on: Boolean)
    fun setJiggleGain(gain: Float)
    fun setMoveGain(gain: Float)
    fun setTiltMoveEnabled(on: Boolean)
}
