/*
 * Pushes each emitted sound-settings value into the model's live sonifier as its live parameters.
 */
package dev.timefield.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SoundSettingsCollector(
    private val model: ScanViewModel,
) : FlowCollector<SoundSettings> {
    override suspend fun emit(value: SoundSettings) {
        model.liveSonify.updateLiveParams(value)
    }
}
