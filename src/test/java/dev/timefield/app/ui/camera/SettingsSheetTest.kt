/*
 * Exercises the settings sheet and the edge faders on MainActivity, then reads the result from the
 * view model and from controllers in the app graph, so each check runs from the widget to the
 * state that uses it. scanning() starts a real scan: it waits for the camera, clicks scan and
 * feeds the scan controller two frames by hand. Tests that need sound or locked settings call it
 * first. The helpers scroll before acting because controls may lie outside the visible part of the
 * sheet.
 */
package dev.timefield.app.ui.camera

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import dev.timefield.app.MainActivity
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.awaitCamera
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.Waveform
import dev.timefield.app.graph
import dev.timefield.app.scanViewModel
import dev.timefield.app.stubs.StandInDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings sheet and the edge faders on the real screen, view model and graph. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsSheetTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInDevice()).around(compose)

    private val graph get() = compose.graph
    private val viewModel get() = compose.scanViewModel

    private fun openSettings() = compose.onNodeWithContentDescription("Settings").performClick()

    /**
     * Finds a node by its visible text, so it suits only labels that occur once. Shared labels go
     * through control, which also matches the semantics role.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The one control with [text] and [role], where the text also labels other nodes. */
    private fun control(text: String, role: Role) =
        compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, role)).performScrollTo()

    /**
     * Drives the slider through its SetProgress action, which takes a value in the slider's own
     * range: 1.5 for the drift rate and 3 for gamma, not a 0 to 1 fraction.
     */
    private fun slide(label: String, to: Float) =
        compose.onNodeWithContentDescription(label).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    /**
     * The camera must be ready before onScanClicked. The frames are then fed directly to the scan
     * controller, so the scan advances without a real camera stream.
     */
    private fun scanning() {
        compose.awaitCamera()
        viewModel.onScanClicked()
        graph.scanController.onFrame(1_000_000_000L)
        graph.scanController.onFrame(2_000_000_000L)
        compose.waitForIdle()
    }

    @Test
    fun oneControlPerGroupReachesTheViewModelAndTheEngine() {
        openSettings()
        tap("Classic")
        // A frame is fed so the engine publishes a new snapshot that carries the chosen scan mode.
        graph.scanController.onFrame(1_000_000_000L)
        assertEquals(ScanMode.CLASSIC, graph.scanController.snapshots.value.scanMode)

        control("Sine", Role.RadioButton).performClick()
        slide("Depth", 0.2f)
        assertEquals(Waveform.SINE, viewModel.controls.value.slitShape)
        assertEquals(0.2f, viewModel.controls.value.shapeDepth, 1e-4f)

        tap("Jiggle")
        assertTrue(graph.deviceMotionController.mapper.jiggleEnabled)

        slide("Drift rate", 1.5f)
        assertEquals(1.5f, graph.lineLfoController.config.driftRateHz, 1e-4f)
        // The drift-rate readout shows the value with two decimals and the Hz unit.
        compose.onNodeWithText("1.50 Hz").assertExists()

        slide("Gamma", 3f)
        assertEquals(3f, viewModel.soundSettings.value.gamma, 1e-4f)
    }

    @Test
    fun structuralSettingsAreDisabledWhileScanning() {
        scanning()
        openSettings()
        compose.onNodeWithText("Scan settings are locked while a scan runs.").assertExists()
        compose.onNodeWithText("Inward").performScrollTo().assertIsNotEnabled()
        // Continuous labels more than one node, so the switch is picked by its role.
        control("Continuous", Role.Switch).assertIsNotEnabled()
        compose.onNodeWithText("540p").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun playAndExportWavReachThePlayerAndTheWriter() {
        openSettings()
        // Before any scan, Play is disabled and a hint explains why.
        control("Play", Role.Button).assertIsNotEnabled()
        compose.onNodeWithText("Scan something first to hear it.").assertExists()

        scanning()
        control("Play", Role.Button).performClick()
        // Playback starts asynchronously, so the test waits up to 10 s for PLAYING. The stop takes
        // effect within the click.
        compose.waitUntil(10_000) { viewModel.soundPlaybackState.value == PlaybackState.PLAYING }
        control("Stop", Role.Button).performClick()
        assertEquals(PlaybackState.STOPPED, viewModel.soundPlaybackState.value)

        tap("Export WAV")
        // The WAV export finishes in the background within up to 20 s. Tapping OK on the result
        // returns the export state to Idle.
        compose.waitUntil(20_000) { viewModel.soundExportState.value is SoundExportState.Exported }
        tap("OK")
        assertEquals(SoundExportState.Idle, viewModel.soundExportState.value)
    }

    @Test
    fun theSpeedFaderChangesTheSpeed() {
        // Tapping the Speed label opens its fader.
        compose.onNodeWithText("Speed").performClick()
        // The speed fader's slider is the one over the speed range.
        compose.onNode(
            SemanticsMatcher("speed range") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 0.02f..0.5f },
        ).performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        // The set value lands unchanged on speedA, and the fader's readout shows "~4 s".
        assertEquals(0.25f, viewModel.controls.value.speedA, 1e-4f)
        compose.onNodeWithText("~4 s").assertExists()
    }
}
