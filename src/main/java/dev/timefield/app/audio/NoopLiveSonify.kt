/*
 * Each control call returns at once without effect, and both tape queries report no tape.
 */
package dev.timefield.app.audio

import dev.timefield.app.ui.SoundSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A [LiveSonifyControl] that does nothing and never has a tape. */
object NoopLiveSonify : LiveSonifyControl {
    /**
     * Nothing here ever sets this flow, so collectors only ever see false.
     */
    override val hasTapeFlow: StateFlow<Boolean> = MutableStateFlow(false)

    override fun startLive(settings: SoundSettings) = Unit

    override fun stopLive() = Unit

    override fun updateLiveParams(settings: SoundSettings) = Unit

    override fun resetTape() = Unit

    override fun playTape(settings: SoundSettings) = Unit

    override fun hasTape(): Boolean = false
}
