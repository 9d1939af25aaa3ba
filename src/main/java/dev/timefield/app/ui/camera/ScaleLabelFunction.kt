package dev.timefield.app.ui.camera

import dev.timefield.app.ui.SoundScale

/** Label for a scale. */
internal object ScaleLabelFunction : (SoundScale) -> String { override fun invoke(scale: SoundScale): String = scaleLabel(scale) }
