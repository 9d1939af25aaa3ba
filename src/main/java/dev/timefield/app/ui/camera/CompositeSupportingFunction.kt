package dev.timefield.app.ui.camera

import dev.timefield.app.engine.CompositeMode

/** Supporting line for a composite mode. */
internal object CompositeSupportingFunction : (CompositeMode) -> String { override fun invoke(mode: CompositeMode): String = compositeSupporting(mode) }
