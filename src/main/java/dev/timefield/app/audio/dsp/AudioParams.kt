package dev.timefield.app.audio.dsp

/**
 * Immutable effect/master parameter set.
 */
data class AudioParams(
    val soundEnabled: Boolean = false,
    val masterMix: Float = 1f,

    val delayEnabled: Boolean = false,
    val delayTimeMs: Float = 200f,
    val delayFeedback: Float = 0f,
    val delayMix: Float = 0.5f,
    val delayPingPong: Boolean = false,

    val reverbEnabled: Boolean = false,
    val reverbRoomSize: Float = 0.5f,
    val reverbDamping: Float = 0.5f,
    val reverbWidth: Float = 1f,
    val reverbMix: Float = 0.3f,
)
