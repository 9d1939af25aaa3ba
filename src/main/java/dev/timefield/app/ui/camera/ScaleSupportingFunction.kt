package dev.timefield.app.ui.camera

import dev.timefield.app.ui.SoundScale

/** Supporting line for a scale. */
internal object ScaleSupportingFunction : (SoundScale) -> String { override fun invoke(scale: SoundScale): String = scaleSupporting(scale) }
