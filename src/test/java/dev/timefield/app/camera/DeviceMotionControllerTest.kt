/*
 * Drives DeviceMotionController through Robolectric's shadow sensor manager with accelerometer
 * readings 20 ms apart, and reads the snapshot the controller publishes through sink.current().
 * Enabling device motion registers the controller as a listener, while pausing or disabling
 * removes it. Each feature's output reads zero as soon as that feature is switched off.
 */
package dev.timefield.app.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.engine.DeviceMotionMapper
import dev.timefield.app.engine.DeviceMotionSnapshot
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceMotionControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        .also { sensors.addSensor(it) }
    private val controller = DeviceMotionController(context)
    private var tNs = 0L

    /** One accelerometer reading, 20 ms after the previous one. */
    private fun sample(x: Float, y: Float) {
        // This reaches only registered listeners, so once the controller is unregistered a sample
        // changes nothing.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(x, y, 0f)).setTimestamp(tNs).build(),
        )
        tNs += 20_000_000L
    }

    @Test fun tiltReachesTheSinkScaledByTheMoveGainUntilDisabled() {
        controller.setTiltMoveEnabled(true)
        controller.setMoveGain(2f)
        controller.setDeviceMotionEnabled(true)
        assertTrue(sensors.hasListener(controller))
        // Upright: the first sample seeds gravity, the second latches the rest pose.
        sample(0f, 9.8f)
        sample(0f, 9.8f)
        // Tilted for 3 s, the low-passed gravity settles on the new pose.
        repeat(150) { sample(3f, 9.3f) }
        val s = controller.sink.current()
        // Rest (0, 9.8) to settled (3, 9.3) is a change of (3, -0.5); times the gain of 2 this
        // gives (6, -1).
        assertEquals(6f, s.moveTilt.x, 1e-3f)
        assertEquals(-1f, s.moveTilt.y, 1e-3f)
        // atan2(9.3, 3) is about 0.312 rad short of straight up, so with gain 2 the delta is about
        // -0.625.
        assertEquals(2f * (atan2(9.3f, 3f) - PI.toFloat() / 2f), s.moveAngleDelta, 1e-3f)
        assertEquals(0f, s.jiggleAmplitude)

        // Pause unregisters, resume registers again while motion stays switched on.
        controller.onPause()
        assertFalse(sensors.hasListener(controller))
        controller.onResume()
        assertTrue(sensors.hasListener(controller))

        controller.setTiltMoveEnabled(false)
        assertEquals(0f, controller.sink.current().moveTilt.x)
        // Disabling motion unregisters the controller, and a later onResume does not register it
        // again, so the sink stays at ZERO.
        controller.setDeviceMotionEnabled(false)
        assertFalse(sensors.hasListener(controller))
        sample(9f, 0f)
        controller.onResume()
        assertFalse(sensors.hasListener(controller))
        assertEquals(DeviceMotionSnapshot.ZERO, controller.sink.current())
    }

    @Test fun jiggleFollowsTheShakeEnvelopeTimesGainClampedToItsMaximum() {
        controller.setDeviceMotionEnabled(true)
        controller.setJiggleEnabled(true)
        controller.setJiggleGain(0.01f)
        sample(0f, 9.8f)
        // A 1 m/s² jolt: gravity moves a = 1 - e^(-dt/tau) of the way, the rest is shake.
        val a = 1f - exp(-0.02f / DeviceMotionMapper.TAU_GRAV)
        sample(1f, 9.8f)
        // The second sample leaves 1 - a of the jolt as shake, scaled here by the 0.01 gain.
        assertEquals(0.01f * (1f - a), controller.sink.current().jiggleAmplitude, 1e-5f)
        controller.setJiggleGain(1f)
        sample(1f, 9.8f)
        // With gain 1 the value equals A_MAX exactly, so the amplitude is clamped.
        assertEquals(DeviceMotionMapper.A_MAX, controller.sink.current().jiggleAmplitude)
        // Tilt movement stays off: no tilt reaches the sink.
        assertEquals(0f, controller.sink.current().moveTilt.x)
        controller.setJiggleEnabled(false)
        // Switching jiggle off zeroes the amplitude without waiting for another sample.
        assertEquals(0f, controller.sink.current().jiggleAmplitude)
    }
}
