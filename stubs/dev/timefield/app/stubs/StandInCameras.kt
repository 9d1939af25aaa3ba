// STAND-IN, test side only (not app code): the device's back and front cameras. Robolectric's
// CameraManager has no camera; CameraX enumerates, binds and opens these two (they deliver no
// frames, so the screen's camera binding, lens choice and use-case fallbacks run for real while
// tests drive the scan by calling the session's onFrame as the processor does).
package dev.timefield.app.stubs

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCameras {
    const val BACK_ID = "0"
    const val FRONT_ID = "1"

    /** HAL pixel formats CameraX asks for: PRIVATE (preview, video), YUV_420_888 (analysis), BLOB (stills). */
    private const val HAL_PRIVATE = 0x22
    private const val HAL_BLOB = 0x21

    /** Sizes at or under Robolectric's default 320x470 display. */
    private val SIZES = listOf(Size(320, 240), Size(176, 144))

    /** Adds the back and the front camera to [context]'s CameraManager. */
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(BACK_ID, characteristics(CameraCharacteristics.LENS_FACING_BACK, 90))
        shadowOf(manager).addCamera(FRONT_ID, characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270))
    }

    private fun characteristics(facing: Int, sensorOrientation: Int): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(c)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
        )
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
        )
        // Exposure compensation of ±2 EV in thirds, as phone cameras commonly report it.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in SIZES) {
            map.addOutputSize(HAL_PRIVATE, size)
            map.addOutputSize(ImageFormat.YUV_420_888, size)
            map.addOutputSize(HAL_BLOB, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return c
    }
}

/**
 * A test rule for the app's start: grants the permissions the app asks for ([permissions]) and
 * installs [StandInCameras] on a fresh CameraX before the activity under test launches (order it
 * outside the Compose rule).
 */
class StandInDevice(
    private vararg val permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
) : ExternalResource() {
    override fun before() {
        // CameraX is a process-wide singleton that keeps the cameras it found at its start; a
        // device starts the app in a fresh process, so each test starts with a fresh CameraX.
        val shutdown = ProcessCameraProvider.shutdown()
        val deadline = System.currentTimeMillis() + 10_000
        while (!shutdown.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val app = RuntimeEnvironment.getApplication()
        if (permissions.isNotEmpty()) shadowOf(app).grantPermissions(*permissions)
        StandInCameras.install(app)
    }
}
