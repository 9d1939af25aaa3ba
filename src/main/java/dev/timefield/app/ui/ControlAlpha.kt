package dev.timefield.app.ui

/** Lowest app-wide UI opacity, so the controls can never fade out of reach. */
private const val MIN_UI_OPACITY = 0.2f

/**
 * Keeps the app-wide UI opacity between [MIN_UI_OPACITY] and 1; for example, 0 becomes 0.2 and
 * 1.5 becomes 1.0.
 */
fun clampUiOpacity(alpha: Float): Float = alpha.coerceIn(MIN_UI_OPACITY, 1f)

/**
 * Alpha the control layers are drawn with: the user's UI opacity scaled by the auto-hide fade
 * (1 shown, 0 hidden), so hidden controls vanish whatever the opacity setting.
 */
fun combinedControlAlpha(uiOpacity: Float, autoHideFactor: Float): Float = uiOpacity * autoHideFactor
