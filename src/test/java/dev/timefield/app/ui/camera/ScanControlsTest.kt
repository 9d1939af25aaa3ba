/*
 * Renders ScanControls alone on a plain host activity and checks how each button's content
 * description, enabled state and callback follow the values passed in. Every value the tests vary
 * is held in Compose mutable state, so assigning it recomposes the same content without calling
 * show again. Each callback appends a tag to calls, and the tests compare that log in order to
 * prove which handler a tap or a long press reached. onSave also records the format it was given,
 * as in "save:JPEG".
 */
package dev.timefield.app.ui.camera

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import dev.timefield.app.camera.RecState
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.ui.ControlsState
import dev.timefield.app.ui.RecordMode
import dev.timefield.app.ui.ScanUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanControlsTest {
    private val rule = createComposeRule()
    /**
     * ComposeHostActivityRule is outer, so the plain ComponentActivity is registered with the
     * package manager before the compose rule tries to launch it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(rule)

    private val calls = mutableListOf<String>()
    /**
     * The defaults are a running scan at 0.3, video record mode, no recording, JPEG stills and no
     * melting. Tests change these either before or after show.
     */
    private var uiState by mutableStateOf<ScanUiState>(ScanUiState.Scanning(0.3f))
    private var controls by mutableStateOf(ControlsState())
    private var recordMode by mutableStateOf(RecordMode.VIDEO)
    private var recording by mutableStateOf<RecState>(RecState.Inactive)
    private var stillFormat by mutableStateOf(StillFormat.JPEG)
    private var melting by mutableStateOf(false)

    /**
     * The mutable fields are read inside setContent, so later assignments recompose. saveState,
     * lineLocked, lfoOn, backgroundLock and liveSonifyOn stay fixed in every test.
     */
    private fun show() = rule.setContent {
        ScanControls(
            uiState = uiState, controls = controls, saveState = SaveState.Idle, recording = recording,
            recordMode = recordMode, stillFormat = stillFormat, lineLocked = false, lfoOn = false,
            melting = melting, backgroundLock = false, liveSonifyOn = false,
            onToggleLineLock = { calls += "lock" }, onLfoToggle = { calls += "lfo" },
            onTimeModeCycle = { calls += "timeMode" }, onBackgroundLockToggled = { calls += "bgLock" },
            onScan = { calls += "scan" }, onScanLongPress = { calls += "stop" }, onReset = { calls += "reset" },
            onModeCycle = { calls += "mode" }, onSave = { calls += "save:$it" }, onSaveDismissed = {},
            onToggleLiveSonify = { calls += "sonify" }, onRecordClicked = { calls += "record" },
            onRecordLongPress = { calls += "recordMode" }, onSwitchCamera = { calls += "camera" },
        )
    }

    private fun node(description: String) = rule.onNodeWithContentDescription(description)

    /**
     * While the scan runs, the shutter is labelled Pause scan. Its label then follows the paused,
     * idle and complete states, and melting disables it.
     */
    @Test fun shutterTapsAndLongPressesAndFollowsTheScan() {
        show()
        node("Pause scan").performClick()
        // The long press on the same node must log only "stop" and no second "scan", which the
        // exact list comparison checks.
        node("Pause scan").performTouchInput { longClick() }
        assertEquals(listOf("scan", "stop"), calls)
        uiState = ScanUiState.Scanning(0.3f, paused = true)
        node("Resume scan").assertExists()
        uiState = ScanUiState.Idle
        node("Start scan").assertExists()
        uiState = ScanUiState.Complete
        node("Scan again").assertExists()
        melting = true
        node("Scan unavailable while melting").assertIsNotEnabled()
    }

    @Test fun recordButtonTapsAndLongPressesAndNamesItsMode() {
        show()
        node("Record video. Long press to switch to audio only").performClick()
        node("Record video. Long press to switch to audio only").performTouchInput { longClick() }
        assertEquals(listOf("record", "recordMode"), calls)
        recordMode = RecordMode.AUDIO_ONLY
        node("Record audio only. Long press to switch to video").assertExists()
        // Any Active recording turns the record button into a stop control named for the current
        // audio-only mode, and its tap still goes to onRecordClicked.
        recording = RecState.Active(5_000_000_000L)
        node("Stop audio recording").performClick()
        assertEquals("record", calls.last())
    }

    @Test fun modeAndTimeModeChipsCycleAndAreLockedWhileScanning() {
        show()
        // In the default Scanning state both chips are disabled. They become clickable only after
        // uiState is set to Idle.
        node("Scan mode: Outward").assertIsNotEnabled()
        node("Time mode: Stop; tap to cycle").assertIsNotEnabled()
        uiState = ScanUiState.Idle
        node("Scan mode: Outward").performClick()
        node("Time mode: Stop; tap to cycle").performClick()
        assertEquals(listOf("mode", "timeMode"), calls)
        controls = controls.copy(continuous = true)
        node("Time mode: Continuous; tap to cycle").assertExists()
        // Melting gives the mode chip a different label, and a tap on it still reaches
        // onModeCycle.
        melting = true
        node("Mode: Melt (tap to cycle)").performClick()
        assertEquals("mode", calls.last())
    }

    @Test fun saveUsesTheChosenFormatOnceAScanExists() {
        // This is set before show so the first composition has no scan yet, which leaves Save
        // still disabled.
        uiState = ScanUiState.Idle
        show()
        node("Save still").assertIsNotEnabled()
        uiState = ScanUiState.Complete
        node("Save still").performClick()
        // The format is read when the button is clicked, so the second tap reports PNG without any
        // other change.
        stillFormat = StillFormat.PNG
        node("Save still").performClick()
        assertEquals(listOf("save:JPEG", "save:PNG"), calls)
    }
}
