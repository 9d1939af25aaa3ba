/*
 * Builds the camera screen's top bar from state the host owns: the EV index and blend mode come in
 * as parameters, and every change goes back out through a callback instead of being stored here.
 * The only local state is the EV chip's open/closed flag. A tap on the EV chip opens a popup
 * holding EvSliderCard, and the slider's float position is rounded to an integer index before it
 * is reported. The blend chip shows a three-letter code and leaves the choice of the next mode to
 * the caller.
 */
package dev.timefield.app.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.ui.EvInfo
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Top status bar over the viewfinder: on the left the live EV readout (a chip that expands a
 * slider popup), on the right the blend-mode chip (tap to cycle) followed by three labeled
 * utility chips — presets / export / settings.
 *
 * The host positions this composable; it only owns the `fillMaxWidth()` + padding and the `Row`.
 */
@Composable
fun TopStatusBar(
    evInfo: EvInfo?,
    evIndex: Int,
    onEvIndexChange: (Int) -> Unit,
    compositeMode: CompositeMode,
    onCycleCompositeMode: () -> Unit,
    onOpenPresets: () -> Unit,
    onOpenExport: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pins the first child to the left edge and the chip group to the right, which is
    // why the else branch still emits a placeholder.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // EV readout: a chip showing the current value that expands a slider popup. Only if the
        // sensor exposes an EV range; otherwise an empty Box keeps the right-hand group in place.
        if (evInfo != null && evInfo.supported && evInfo.min < evInfo.max) {
            // Requiring min < max guarantees the slider's valueRange has positive width; with min
            // = -4 and max = 4 the slider spans nine index positions.
            EvChip(evInfo, evIndex, onEvIndexChange)
        } else {
            Box(Modifier)
        }
        // Blend mode + the presets / export / settings chips grouped on the right.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BlendModeChip(compositeMode, onCycleCompositeMode)
            // Each icon passes a null contentDescription, so the label argument is the only text
            // these chips receive.
            ControlChip(onClick = onOpenPresets, label = "Presets") { Icon(Icons.Default.Palette, null, tint = ControlTokens.onControl) }
            ControlChip(onClick = onOpenExport, label = "Offline export") { Icon(Icons.Default.Movie, null, tint = ControlTokens.onControl) }
            ControlChip(onClick = onOpenSettings, label = "Settings") { Icon(Icons.Default.Settings, null, tint = ControlTokens.onControl) }
        }
    }
}

/**
 * The top-left EV readout chip: shows the live `EV ±x.x` value and toggles its own slider
 * popup, which opens straight down under the chip.
 */
@Composable
private fun EvChip(evInfo: EvInfo, evIndex: Int, onEvIndexChange: (Int) -> Unit) {
    // Plain remember, not rememberSaveable, so the popup starts closed again whenever EvChip
    // leaves composition. A chip tap toggles the flag, and a popup dismissal clears it.
    var expanded by remember { mutableStateOf(false) }
    // Popup offsets are in integer pixels, so 44.dp is converted first; at density 2.0 this gives
    // 88 px below the chip's top edge.
    val dropPx = with(LocalDensity.current) { 44.dp.roundToPx() }
    Box(contentAlignment = Alignment.TopStart) {
        // The chip swaps to the accent colours while the popup is open, marking it as the active
        // control.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (expanded) ControlTokens.accentSelected else ControlTokens.chipSurface)
                .clickable { expanded = !expanded }
                .semantics { contentDescription = String.format(Locale.US, "Exposure EV %+.1f; tap to adjust", evInfo.evOf(evIndex)) }
                .heightIn(min = ControlTokens.minHitArea)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // "%+.1f" always prints a sign and one decimal: an evOf result of 0.333 shows as "EV
            // +0.3" and -1.0 as "EV -1.0". Locale.US keeps the decimal separator a dot on every
            // device locale.
            Text(
                text = String.format(Locale.US, "EV %+.1f", evInfo.evOf(evIndex)),
                color = if (expanded) ControlTokens.onAccentSelected else ControlTokens.onControl,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The popup exists only while expanded is true. With focusable = true, the popup's own
        // dismissal, such as an outside tap, calls onDismissRequest, which resets the flag and
        // removes the popup.
        if (expanded) {
            // Tapping outside the popup dismisses it.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(x = 0, y = dropPx),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The card gets the same evIndex as the chip, so both readouts update together
                // when the host passes back a new index.
                EvSliderCard(evInfo, evIndex, onEvIndexChange)
            }
        }
    }
}

/**
 * Dropdown card that repeats the current EV as a header above a slider. The slider works in
 * integer index space between evInfo.min and evInfo.max, and evOf converts an index to an EV only
 * for display.
 */
@Composable
private fun EvSliderCard(evInfo: EvInfo, evIndex: Int, onEvIndexChange: (Int) -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(ControlTokens.chipSurface)
            .width(232.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                String.format(Locale.US, "Exposure  EV %+.1f", evInfo.evOf(evIndex)),
                color = ControlTokens.onControl,
                style = MaterialTheme.typography.labelLarge,
            )
            // The slider is driven by evIndex and only moves when the host feeds back the index
            // from onEvIndexChange. steps = max - min - 1 gives one stop per integer: min -4, max
            // 4 → 7 interior steps. A drag at 2.6 reports 3.
            Slider(
                value = evIndex.toFloat(),
                onValueChange = { onEvIndexChange(it.roundToInt()) },
                valueRange = evInfo.min.toFloat()..evInfo.max.toFloat(),
                steps = (evInfo.max - evInfo.min - 1).coerceAtLeast(0),
                colors = SliderDefaults.colors(
                    thumbColor = ControlTokens.accentSelected,
                    activeTrackColor = ControlTokens.accentSelected,
                    inactiveTrackColor = ControlTokens.onControl.copy(alpha = 0.3f),
                    activeTickColor = ControlTokens.onAccentSelected.copy(alpha = 0.5f),
                    inactiveTickColor = ControlTokens.onControl.copy(alpha = 0.4f),
                ),
            )
        }
    }
}

// Short text label shown on the blend-mode chip.
private fun blendShortLabel(mode: CompositeMode): String = when (mode) {
    // The when has no else branch, so adding a CompositeMode constant stops compilation until it
    // gets a label here.
    CompositeMode.REPLACE -> "RPL"
    CompositeMode.ALPHA -> "ALP"
    CompositeMode.LIGHTEN -> "LGT"
    CompositeMode.DARKEN -> "DRK"
    CompositeMode.DIFFERENCE -> "DIF"
}

/**
 * Stateless chip: which mode comes next is decided entirely by the caller's onClick. Screen
 * readers hear the full mode.label, while the visible text is only the short code.
 */
@Composable
private fun BlendModeChip(
    mode: CompositeMode,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(ControlTokens.chipSurface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Blend mode: ${mode.label}; tap to cycle" }
            .heightIn(min = ControlTokens.minHitArea)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The short code keeps the chip narrow enough to sit beside the three utility chips in one
        // row.
        Text(blendShortLabel(mode), color = ControlTokens.onControl, style = MaterialTheme.typography.labelLarge)
    }
}
