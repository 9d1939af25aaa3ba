package dev.timefield.app.ui.camera

import dev.timefield.app.engine.Waveform

/** Supporting line for a shape kind. */
internal object ShapeKindSupportingFunction : (Waveform?) -> String { override fun invoke(waveform: Waveform?): String = shapeKindSupporting(waveform) }
