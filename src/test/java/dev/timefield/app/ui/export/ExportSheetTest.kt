package dev.timefield.app.ui.export

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.camera.offline.SlitsExportMode
import dev.timefield.app.stubs.FdMediaMuxerShadow
import dev.timefield.app.stubs.VideoCodecStandIn
import dev.timefield.app.ui.camera.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The export sheet on the real view model, as the camera screen wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FdMediaMuxerShadow::class], qualifiers = "w411dp-h891dp-xxhdpi")
class ExportSheetTest {
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(rule)

    @Test fun theSheetPreviewsRunsAndHandsTheSavedVideoToView() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val clip = Uri.parse("content://clips/sheet")
        // Each pixel is an opaque gray at level 40 + 12t + column. Shifting 0xFF left by 24 sets
        // alpha, and multiplying by 0x010101 copies the level into red, green and blue. The
        // highest level, 40 + 180 + 31 = 251, stays below 256.
        val frames = List(16) { t -> IntArray(32 * 16) { (0xFF shl 24) or ((40 + 12 * t + it % 32) * 0x010101) } }
        VideoCodecStandIn.registerClip(app, clip, 32, 16, frames)
        // 32 * 16 * 3 / 2 = 768 bytes is one NV12 frame at 32 x 16: a full-size luma plane plus
        // chroma at half that size.
        VideoCodecStandIn.installEncoder(32 * 16 * 3 / 2)
        val vm = ExportViewModel(app)
        // The view model's results land on the main looper, which the compose rule leaves alone.
        fun awaitState(done: (ExportUiState) -> Boolean) =
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done(vm.state.value) }
        // What the photo picker hands back.
        vm.setSource(clip)
        val viewed = mutableListOf<Pair<Uri, ExportOutput>>()
        rule.setContent {
            val state by vm.state.collectAsState()
            // The arguments follow ExportSheet's parameter order. The picker callback ignores a
            // null result, and the last lambda does nothing.
            ExportSheet(
                state, { it?.let(vm::setSource) }, vm::setMode, vm::setOutput, vm::setOutputSize, vm::setAxis,
                vm::setDirection, vm::setReverseOrder, vm::setFirstImage, vm::preview, vm::run, vm::cancel, vm::reset,
                { uri, output -> viewed += uri to output }, {},
            )
        }
        rule.onNodeWithText("Time offset").performScrollTo().performClick()
        assertEquals(SlitsExportMode.TIME_OFFSET, vm.state.value.mode)

        // "Preview" labels more than one node, so the match also requires a click action.
        rule.onNode(hasText("Preview") and hasClickAction()).performScrollTo().performClick()
        awaitState { it.preview is PreviewState.Ready }
        rule.onNodeWithContentDescription("Preview of the middle output frame").assertExists()

        rule.onNodeWithText("Run").performScrollTo().performClick()
        awaitState { it.phase is ExportPhase.Done }
        val done = vm.state.value.phase as ExportPhase.Done
        // The Saved line shows the display name that the Done phase carries.
        rule.onNodeWithText("Saved ${done.displayName}").assertExists()
        rule.onNodeWithText("View").performScrollTo().performClick()
        // View hands over exactly the saved URI and the VIDEO output, once.
        assertEquals(listOf(done.uri to ExportOutput.VIDEO), viewed)
    }
}
