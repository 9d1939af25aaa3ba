package dev.timefield.app.ui.camera

import dev.timefield.app.engine.RotationContinuity

/** Supporting line for a rotation policy. */
internal object RotationSupportingFunction : (RotationContinuity) -> String { override fun invoke(rotation: RotationContinuity): String = rotationSupporting(rotation) }
