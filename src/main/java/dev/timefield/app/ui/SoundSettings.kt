package dev.timefield.app.ui

/** User-tunable sonifier parameters. Immutable; mutate via copy(). */
data class SoundSettings(
    val pitchLowHz: Float = 55f,
    val pitchHighHz: Float = 3520f,
    val scale: SoundScale = SoundScale.CONTINUOUS,
    val rootSemitone: Int = 9,
    val gamma: Float = 2.2f,
    val gate: Float = 0.02f,
    val columnsPerSecond: Float = 12.8f,
    val lockToScanDuration: Boolean = false,
    val stereoWidth: Float = 0.6f,
    val rotateScore90: Boolean = false,
    val temporalPlayback: Boolean = true,
    val reversePitchAxis: Boolean = false,
    val transposeSemitones: Float = 0f,
    val delayEnabled: Boolean = false,
    val delayTimeMs: Float = 200f,
    val delayFeedback: Float = 0.3f,
    val delayMix: Float = 0.35f,
    // Reverb
    val reverbEnabled: Boolean = false,
    val reverbRoomSize: Float = 0.5f,
    val reverbDamping: Float = 0.5f,
    val reverbMix: Float = 0.3f,
    // Voice — output smoothing + timbre
    val smoothingMs: Float = 40f,
    val attackMs: Float = 15f,
    val releaseMs: Float = 130f,
    val tone: Float = 1.0f,
    // Polyphony
    val maxVoices: Int = 0,
    val voiceStickiness: Float = 0.15f,
    val glideMs: Float = 0f,           // portamento
    // Arpeggiator; off by default.
    val arpEnabled: Boolean = false,
    val bpm: Float = 100f,
    val arpDivision: ArpDivision = ArpDivision.EIGHTH,
    val arpMode: ArpMode = ArpMode.UP,
    val gateLength: Float = 0.6f,
)
