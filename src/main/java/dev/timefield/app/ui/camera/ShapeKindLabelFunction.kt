package dev.timefield.app.ui.camera

import dev.timefield.app.engine.Waveform

/** Label for a shape kind. */
internal object ShapeKindLabelFunction : (Waveform?) -> String { override fun invoke(waveform: Waveform?): String = shapeKindLabel(waveform) }
