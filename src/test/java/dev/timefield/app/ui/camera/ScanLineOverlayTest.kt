/*
 * Checks how ScanLineOverlay splits touch input between editing the scan line and the camera
 * callbacks. Each test shows a 200 dp overlay whose snapshot holds a vertical line at 0.5, with
 * the square geometry described at its call. Whatever reaches onLineEdited, onCameraTap and
 * onPinchZoom is recorded in lists. lineLocked comes from Compose state and is set before show.
 */
package dev.timefield.app.ui.camera

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.overlay.PreviewGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The overlay's gestures: the line under the finger moves, elsewhere the camera meters and zooms. */
@RunWith(RobolectricTestRunner::class)
class ScanLineOverlayTest {
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(rule)

    private val edits = mutableListOf<ScanLine>()
    private val taps = mutableListOf<Pair<Vec2, Vec2>>()
    private val zooms = mutableListOf<Float>()
    private var locked by mutableStateOf(false)

    private fun show() = rule.setContent {
        ScanLineOverlay(
            snapshot = mutableStateOf(UiSnapshot(ScanStatus.IDLE, 0f, ScanLine.vertical(0.5f), emptyList(), ScanMode.CLASSIC, SourceMode.MIRRORED)),
            // A square canvas on a square surface fills the square view exactly.
            geometry = mutableStateOf(PreviewGeometry(100, 100, 100, 100)),
            lineLocked = locked, uiAlpha = 1f, lineHidden = false,
            onLineEdited = { edits += it }, onCameraTap = { p, size -> taps += p to size },
            onPinchZoom = { zooms += it }, modifier = Modifier.size(200.dp).testTag("overlay"),
        )
    }

    @Test fun dragOnTheLineMovesItAndATapElsewhereMeters() {
        show()
        // The swipe starts at the centre, where the line at 0.5 sits, and moves right by a quarter
        // of the width. It drags the line to about 0.5 + 0.25 = 0.75, and the 0.02 tolerance
        // allows for touch slop.
        rule.onNodeWithTag("overlay").performTouchInput { swipe(center, center + Offset(width / 4f, 0f)) }
        assertEquals(0.75f, edits.last().origin.x, 0.02f)
        // A drag that starts on the line is not reported as a camera tap.
        assertTrue(taps.isEmpty())
        // A click at one tenth of the width is away from the line, so it goes to onCameraTap. The
        // point must be one tenth by one half of the reported content size, within a pixel.
        rule.onNodeWithTag("overlay").performTouchInput { click(Offset(width / 10f, height / 2f)) }
        val (point, content) = taps.single()
        assertEquals(content.x / 10f, point.x, 1f)
        assertEquals(content.y / 2f, point.y, 1f)
    }

    @Test fun lockedLineGoesToTheCameraAndTwoFingersZoom() {
        // This is set before show. With the line locked, the same drag from the centre must leave
        // the line unedited.
        locked = true
        show()
        rule.onNodeWithTag("overlay").performTouchInput { swipe(center, center + Offset(width / 4f, 0f)) }
        assertTrue(edits.isEmpty())
        rule.onNodeWithTag("overlay").performTouchInput {
            // Each finger moves from 10 px to 60 px off the centre, so the spacing between them
            // grows from 20 px to 120 px, a factor of 6.
            pinch(center - Offset(10f, 0f), center - Offset(60f, 0f), center + Offset(10f, 0f), center + Offset(60f, 0f))
        }
        assertTrue(zooms.isNotEmpty())
        // The zoom can arrive as several step factors, so the test multiplies them from 1 and
        // allows 0.5 of error around 6.
        assertEquals(6f, zooms.fold(1f) { acc, z -> acc * z }, 0.5f)
    }
}
