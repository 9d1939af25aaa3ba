/*
 * Renders TopStatusBar alone and checks the exposure chip's slider and the chips that only report
 * callbacks. evInfo, evIndex and composite are Compose state. onEvIndexChange both logs the index
 * and writes it back, so the bar shows the value it reported, as a parent screen would. The other
 * callbacks only append tags to calls.
 */
package dev.timefield.app.ui.camera

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.ui.EvInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopStatusBarTest {
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(rule)

    private val calls = mutableListOf<String>()
    private var evInfo by mutableStateOf<EvInfo?>(EvInfo(-6, 6, 1, 3, supported = true))
    private var evIndex by mutableIntStateOf(0)
    private var composite by mutableStateOf(CompositeMode.REPLACE)

    private fun show() = rule.setContent {
        TopStatusBar(
            evInfo = evInfo, evIndex = evIndex, onEvIndexChange = { calls += "ev:$it"; evIndex = it },
            compositeMode = composite, onCycleCompositeMode = { calls += "blend" },
            onOpenPresets = { calls += "presets" }, onOpenExport = { calls += "export" },
            onOpenSettings = { calls += "settings" },
        )
    }

    /**
     * Opening the chip reveals a slider whose value is snapped to a whole index before it is
     * reported.
     */
    @Test fun evChipOpensASliderThatSetsWholeIndices() {
        show()
        rule.onNodeWithContentDescription("Exposure EV +0.0; tap to adjust").performClick()
        rule.onNodeWithText("Exposure  EV +0.0").assertExists()
        // The EV slider is the only node with a SetProgress action. Setting 2.4 reports index 2
        // once, and the chip then reads +0.7.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2.4f) }
        assertEquals(listOf("ev:2"), calls)
        rule.onNodeWithText("EV +0.7").assertExists()
        // Marking exposure as unsupported removes the EV readout, even though the index is still
        // 2.
        evInfo = evInfo!!.copy(supported = false)
        rule.onNodeWithText("EV +0.7").assertDoesNotExist()
    }

    @Test fun compositeChipCyclesAndUtilityChipsOpenTheirSheets() {
        show()
        rule.onNodeWithContentDescription("Blend mode: Replace; tap to cycle").performClick()
        // The chip only calls onCycleCompositeMode. The test sets DIFFERENCE itself to see the
        // short label DIF.
        composite = CompositeMode.DIFFERENCE
        rule.onNodeWithText("DIF").assertExists()
        rule.onNodeWithContentDescription("Presets").performClick()
        rule.onNodeWithContentDescription("Offline export").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        assertEquals(listOf("blend", "presets", "export", "settings"), calls)
    }
}
