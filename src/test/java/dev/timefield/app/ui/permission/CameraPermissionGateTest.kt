/*
 * Checks the camera gate when the app launches with no permissions granted. First it expects a
 * request for the camera alone and no scan control. It then feeds back a denial and expects the
 * explanation. Last it grants the camera and taps "Allow camera", then expects the camera screen's
 * controls.
 */
package dev.timefield.app.ui.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.timefield.app.MainActivity
import dev.timefield.app.stubs.StandInDevice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CameraPermissionGateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // Nothing granted at launch.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInDevice(*emptyArray())).around(compose)

    @Test
    fun withoutCameraTheGateAsksAndExplainsAndGrantingShowsTheCameraScreen() {
        compose.waitForIdle()
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.onNodeWithContentDescription("Start scan").assertDoesNotExist()

        // Delivers the denial straight to the activity, reusing the request's own code and
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("Scanning needs the camera, and camera access was denied.").assertExists()

        // The camera is granted before the click, so the gate finds it allowed when the button is
        // tapped.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Allow camera").performClick()
        for (control in listOf("Start scan", "Record video. Long press to switch to audio only", "Presets", "Offline export", "Settings")) {
            compose.onNodeWithContentDescription(control).assertExists()
        }
    }
}
