/*
 * One step of a cycle: either a Scan carrying its ScanMode, or Melt.
 */
package dev.timefield.app.ui

import dev.timefield.app.engine.ScanMode

sealed interface ModeCycleStep {
    data class Scan(val mode: ScanMode) : ModeCycleStep
    data object Melt : ModeCycleStep
}
