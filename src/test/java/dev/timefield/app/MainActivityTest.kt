package dev.timefield.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import dev.timefield.app.capture.SaveState
import dev.timefield.app.stubs.StandInDevice
import dev.timefield.app.ui.ScanUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start with the camera granted: the camera screen over the real graph and view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInDevice()).around(compose)

    private val graph get() = compose.graph
    private val viewModel get() = compose.scanViewModel

    @Test
    fun shutterSubmitsAScanThatFramesAdvance() {
        compose.awaitCamera()
        // PNG, as this host can't write a JPEG's EXIF through a MediaStore file descriptor.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("PNG").performScrollTo().performClick()
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Start scan").performClick()
        // The camera delivers no frames here; the session is driven as the processor drives it.
        graph.scanController.onFrame(1_000_000_000L)
        graph.scanController.onFrame(2_000_000_000L)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Pause scan").assertExists()
        val state = viewModel.uiState.value as ScanUiState.Scanning
        assertTrue("progress ${state.progress}", state.progress > 0f)
        // A saved still's status line clears on a tap.
        compose.onNodeWithContentDescription("Save still").performClick()
        compose.waitUntil(10_000) { viewModel.saveState.value is SaveState.Saved }
        compose.onNodeWithText("Saved to Pictures/Timefield").performClick()
        compose.onNodeWithText("Saved to Pictures/Timefield").assertDoesNotExist()
        assertEquals(SaveState.Idle, viewModel.saveState.value)
    }

    @Test
    fun eachSheetOpensAndCloses() {
        // chip description to the sheet's title
        for ((chip, title) in listOf("Settings" to "Settings", "Presets" to "Presets", "Offline export" to "Offline export")) {
            compose.onNodeWithContentDescription(chip).performClick()
            compose.onNodeWithText(title).assertExists()
            Espresso.pressBack()
            compose.waitForIdle()
            compose.onNodeWithText(title).assertDoesNotExist()
        }
    }

    @Test
    fun presetNoticeShowsAndIsDismissed() {
        // Applying a built-in shows its scene hint once.
        compose.onNodeWithContentDescription("Presets").performClick()
        compose.onNodeWithText("Classic sweep").performClick()
        Espresso.pressBack()
        val hint = "Hold the phone still and let a subject move through the frame."
        compose.onNodeWithText("$hint  (tap to dismiss)").performClick()
        compose.onNodeWithText("$hint  (tap to dismiss)").assertDoesNotExist()
        assertEquals(null, viewModel.presetNotice.value)
        // An error notice clears itself after its timeout.
        viewModel.notePresetIoError("Preset import failed")
        compose.onNodeWithText("Preset import failed  (tap to dismiss)").assertExists()
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Preset import failed  (tap to dismiss)").assertDoesNotExist()
    }
}
