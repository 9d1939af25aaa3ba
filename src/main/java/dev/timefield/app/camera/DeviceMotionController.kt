package dev.timefield.app.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import dev.timefield.app.engine.DeviceMotionConfigSink
import dev.timefield.app.engine.DeviceMotionMapper
import dev.timefield.app.engine.DeviceMotionSink

/** Android hardware-sensor owner for [DeviceMotionMapper]. It:
 *  - registers an accelerometer listener while device motion is enabled;
 *  - forwards sensor samples into [DeviceMotionMapper.onSample];
 *  - applies UI overrides (movement on/off, move gain, jiggle on/off, jiggle gain);
 *  - unregisters on pause or when device motion is disabled.
 *
 *  Sensor selection: TYPE_ACCELEROMETER only.
 */
class DeviceMotionController(context: Context) : SensorEventListener, DeviceMotionConfigSink {

    /**
     * The application context keeps this controller from holding an Activity.
     */
    private val sensorManager: SensorManager =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null on devices without an accelerometer; enable() then returns early and registered
     * stays false.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    val mapper = DeviceMotionMapper(0.5f, 0.5f)
    val sink: DeviceMotionSink get() = mapper

    /** Whether device motion is switched on; [onResume] re-registers the listener only when set. */
    private var masterEnabled = false
    private var registered = false

    fun enable() {
        // This guard keeps repeated calls, such as onResume after setDeviceMotionEnabled(true),
        // from registering twice.
        if (registered) return
        val sensor = accelerometer ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        registered = true
        // Apply the current tilt-movement gate before sending samples.
        if (mapper.moveEnabled) mapper.onMovementEnabled()
        Log.d(TAG, "accelerometer listener registered")
    }

    fun disable() {
        if (!registered) return
        sensorManager.unregisterListener(this)
        registered = false
        Log.d(TAG, "accelerometer listener unregistered")
    }

    // -- DeviceMotionConfigSink ---------------------------------------------------------------

    override fun setDeviceMotionEnabled(on: Boolean) {
        // The flag is set before enable(), so onResume follows the UI choice even when no sensor
        // was registered.
        masterEnabled = on
        // syncZero runs after unregistering, so no further sample follows it.
        if (on) enable() else { disable(); mapper.syncZero() }
    }

    override fun setJiggleEnabled(on: Boolean) { mapper.jiggleEnabled = on }
    override fun setJiggleGain(gain: Float) { mapper.gainJiggle = gain }

    override fun setTiltMoveEnabled(on: Boolean) {
        // Stored first because enable() reads moveEnabled when it registers.
        mapper.moveEnabled = on
        if (on) mapper.onMovementEnabled() else mapper.onMovementDisabled()
    }

    override fun setMoveGain(gain: Float) { mapper.gainMove = gain }

    // ── sensor stream → mapper ───────────────────────────────────────────────────────────────────

    /** Call from onResume — re-registers the accelerometer only if device motion is enabled. */
    fun onResume() {
        if (masterEnabled) enable()
    }

    /**
     * masterEnabled is left as is, so onResume can register again.
     */
    fun onPause() {
        disable()
    }

    // ── SensorEventListener ───────────────────────────────────────────────────────────────────────

    override fun onSensorChanged(event: SensorEvent) {
        // Only the accelerometer is registered; this check ignores events from any other sensor.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        mapper.onSample(event.values[0], event.values[1], event.values[2], event.timestamp)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object { const val TAG = "DeviceMotion" }
}
