package dev.timefield.app.ui.camera

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared look of the controls drawn over the viewfinder: light glyphs on translucent dark chips,
 * an amber accent for selected toggles, and the minimum touch target.
 */
object ControlTokens {
    /** Glyph and text colour on a chip. */
    val onControl = Color.White
    /** Glyph colour of a disabled control. */
    val disabledOnControl = Color.White.copy(alpha = 0.38f)
    /** Background of a selected toggle. */
    val accentSelected = Color(0xFFFFC107)
    /** Glyph and text colour on [accentSelected]. */
    val onAccentSelected = Color(0xFF211A2E)
    val chipSurface = Color.Black.copy(alpha = 0.45f)
    val disabledChipSurface = Color.Black.copy(alpha = 0.2f)
    /** Smallest touch target of a control. */
    val minHitArea = 48.dp
    /** Scrim under the bottom control strip: clear at the top, darkening towards the edge. */
    val bottomScrimBrush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))
}
