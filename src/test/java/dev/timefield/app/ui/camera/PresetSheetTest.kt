/*
 * Drives the preset sheet on MainActivity's real screen and checks each step in the preset store
 * and the scan view model, not only in the UI. The StandInDevice rule wraps the compose rule. The
 * first test takes one user preset through save, rename, apply and delete. The second checks that
 * a built-in entry offers no edit buttons and survives a direct delete request.
 */
package dev.timefield.app.ui.camera

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.timefield.app.MainActivity
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.graph
import dev.timefield.app.scanViewModel
import dev.timefield.app.stubs.StandInDevice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The preset sheet on the real view model and the real preset store (in the app's files). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PresetSheetTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInDevice is the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInDevice()).around(compose)

    /**
     * These are getters rather than vals, so the graph and view model are looked up on each use,
     * only after the rule has launched the activity, not while the test class is being
     * constructed.
     */
    private val store get() = compose.graph.presetStore
    private val viewModel get() = compose.scanViewModel

    /**
     * Lists only user presets, in catalog order. The first check expects exactly Night even though
     * built-ins such as Classic sweep exist, so built-ins are not in this list and an empty list
     * means every user preset is gone.
     */
    private fun names() = store.catalog.value.userPresets.map { it.name }

    @Test
    fun savesRenamesAppliesAndDeletesAPreset() {
        // The mode is set before saving so the preset captures DIFFERENCE. Switching to REPLACE
        // later and then applying the preset must bring DIFFERENCE back.
        viewModel.onCompositeModeSelected(CompositeMode.DIFFERENCE)
        compose.onNodeWithContentDescription("Presets").performClick()
        compose.onNodeWithText("Preset name").performTextInput("Night")
        compose.onNodeWithText("Save current").performClick()
        // The save reaches the store asynchronously, so the test polls the catalog for up to 5
        // seconds instead of asserting right after the click.
        compose.waitUntil(5_000) { names() == listOf("Night") }

        // Rows may lie below the visible part of the sheet on the 411 x 891 dp screen, so each row
        // action scrolls to its node first.
        compose.onNodeWithContentDescription("Rename Night").performScrollTo().performClick()
        compose.onNodeWithText("New name").performTextReplacement("Dusk")
        compose.onNodeWithText("Rename").performClick()
        compose.waitUntil(5_000) { names() == listOf("Dusk") }

        viewModel.onCompositeModeSelected(CompositeMode.REPLACE)
        compose.onNodeWithText("Dusk").performScrollTo().performClick()
        // Tapping the preset's name applies it, and the assertion right after the click shows that
        // the view model's controls have already changed.
        assertEquals(CompositeMode.DIFFERENCE, viewModel.controls.value.compositeMode)

        compose.onNodeWithContentDescription("Delete Dusk").performScrollTo().performClick()
        compose.waitUntil(5_000) { names().isEmpty() }
        compose.onNodeWithText("Dusk").assertDoesNotExist()
    }

    @Test
    fun builtInsCannotBeRenamedOrDeleted() {
        compose.onNodeWithContentDescription("Presets").performClick()
        compose.onNodeWithText("Classic sweep").assertExists()
        compose.onNodeWithContentDescription("Delete Classic sweep").assertDoesNotExist()
        compose.onNodeWithContentDescription("Rename Classic sweep").assertDoesNotExist()
        // Even asked directly, the store keeps it.
        viewModel.deletePreset("builtin.classic")
        // Lets any work the delete request started settle before the test checks that the row is
        // still listed.
        compose.waitForIdle()
        compose.onNodeWithText("Classic sweep").assertExists()
    }
}
