package dev.timefield.app.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * Round icon chip of the control strips. [label] is not drawn: it is the chip's content
 * description, so it can say what a tap will do. A selected chip takes the accent surface; a
 * disabled one is dimmed and ignores taps.
 */
@Composable
fun ControlChip(
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val surface = when {
        !enabled -> ControlTokens.disabledChipSurface
        selected -> ControlTokens.accentSelected
        else -> ControlTokens.chipSurface
    }
    Box(
        modifier = Modifier
            .size(ControlTokens.minHitArea)
            .clip(CircleShape)
            .background(surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
