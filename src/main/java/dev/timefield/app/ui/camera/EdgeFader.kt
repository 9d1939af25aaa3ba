package dev.timefield.app.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** The screen edge a fader sits on. */
enum class FaderSide { LEFT, RIGHT }

/**
 * An optional second slider shown beside an [EdgeFader]'s main one, on the side away from the
 * screen edge.
 */
class FaderExtra(
    val label: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val onValueChange: (Float) -> Unit,
    val valueText: String,
)

/** Track length used when the caller leaves the height to the fader ([Dp.Unspecified]). */
private val DEFAULT_TRACK_HEIGHT = 200.dp

/**
 * A collapsible vertical fader at a screen edge. The handle chip — [faderLabel] over
 * [valueText] — is always shown; tapping it calls [onToggle], and while [revealed] the vertical
 * slider (plus the optional [extraSlider]) opens under it. Dragging up raises the value.
 *
 * [fixedHeight] sets the track length; [Dp.Unspecified] lets the fader use its own default.
 * [compact] tightens the handle for short screens.
 */
@Composable
fun EdgeFader(
    revealed: Boolean,
    onToggle: () -> Unit,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    valueText: String,
    faderLabel: @Composable () -> Unit,
    side: FaderSide,
    extraSlider: FaderExtra?,
    compact: Boolean,
    fixedHeight: Dp,
    modifier: Modifier = Modifier,
) {
    val trackHeight = if (fixedHeight == Dp.Unspecified) DEFAULT_TRACK_HEIGHT else fixedHeight
    val edgeAlign = if (side == FaderSide.LEFT) Alignment.Start else Alignment.End
    Column(modifier, horizontalAlignment = edgeAlign) {
        // Handle: label and value on a chip; the whole chip toggles the fader.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (revealed) ControlTokens.accentSelected else ControlTokens.chipSurface)
                .clickable(onClick = onToggle)
                .semantics(mergeDescendants = true) {
                    stateDescription = if (revealed) "Fader shown; tap to hide" else "Fader hidden; tap to show"
                }
                .heightIn(min = if (compact) 40.dp else ControlTokens.minHitArea)
                .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            val tint = if (revealed) ControlTokens.onAccentSelected else ControlTokens.onControl
            CompositionLocalProvider(LocalContentColor provides tint) {
                faderLabel()
            }
            Text(valueText, color = tint, style = MaterialTheme.typography.labelSmall)
        }
        if (revealed) {
            // The extra slider sits on the inner side: right of the main one on the left edge,
            // left of it on the right edge.
            CompositionLocalProvider(
                LocalLayoutDirection provides if (side == FaderSide.LEFT) LayoutDirection.Ltr else LayoutDirection.Rtl,
            ) {
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    VerticalSlider(value, range, onValueChange, trackHeight, contentDescription = valueText)
                    if (extraSlider != null) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            VerticalSlider(
                                extraSlider.value,
                                extraSlider.range,
                                extraSlider.onValueChange,
                                trackHeight,
                                contentDescription = extraSlider.label,
                            )
                            Text(
                                "${extraSlider.label} ${extraSlider.valueText}",
                                color = ControlTokens.onControl,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A material Slider turned upright: measured with the width and height swapped, then rotated a
 * quarter turn about its top-left corner, so the minimum sits at the bottom. Touch input follows
 * the rotation.
 */
@Composable
private fun VerticalSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    trackHeight: Dp,
    contentDescription: String,
) {
    // The rotation math assumes left-to-right; the Row above may have switched direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.width(ControlTokens.minHitArea).height(trackHeight)) {
            Slider(
                value = value.coerceIn(range.start, range.endInclusive),
                onValueChange = onValueChange,
                valueRange = range,
                colors = SliderDefaults.colors(
                    thumbColor = ControlTokens.accentSelected,
                    activeTrackColor = ControlTokens.accentSelected,
                    inactiveTrackColor = ControlTokens.onControl.copy(alpha = 0.3f),
                ),
                modifier = Modifier
                    .graphicsLayer {
                        rotationZ = 270f
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            Constraints(
                                minWidth = constraints.minHeight,
                                maxWidth = constraints.maxHeight,
                                minHeight = constraints.minWidth,
                                maxHeight = constraints.maxWidth,
                            ),
                        )
                        layout(placeable.height, placeable.width) { placeable.place(-placeable.width, 0) }
                    }
                    .width(trackHeight)
                    .height(ControlTokens.minHitArea)
                    .semantics { this.contentDescription = contentDescription },
            )
        }
    }
}
