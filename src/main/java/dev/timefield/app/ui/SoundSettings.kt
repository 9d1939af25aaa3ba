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
) {
    /**
     * These settings held to the ranges the Sound panel offers, so a preset or an edit never
     * carries a value the panel cannot show. The high pitch never drops below the low one.
     */
    fun clampedForUi(): SoundSettings {
        val low = pitchLowHz.coerceIn(MIN_PITCH_HZ, MAX_PITCH_HZ)
        return copy(
            pitchLowHz = low,
            pitchHighHz = pitchHighHz.coerceIn(low, MAX_PITCH_HZ),
            rootSemitone = rootSemitone.coerceIn(0, 11),
            gamma = gamma.coerceIn(0.2f, 5f),
            gate = gate.coerceIn(0f, 1f),
            columnsPerSecond = columnsPerSecond.coerceIn(1f, 100f),
            stereoWidth = stereoWidth.coerceIn(0f, 1f),
            transposeSemitones = transposeSemitones.coerceIn(-24f, 24f),
            delayTimeMs = delayTimeMs.coerceIn(40f, 1200f),
            delayFeedback = delayFeedback.coerceIn(0f, 0.85f),
            delayMix = delayMix.coerceIn(0f, 1f),
            reverbRoomSize = reverbRoomSize.coerceIn(0f, 1f),
            reverbDamping = reverbDamping.coerceIn(0f, 1f),
            reverbMix = reverbMix.coerceIn(0f, 1f),
            smoothingMs = smoothingMs.coerceIn(0f, 500f),
            attackMs = attackMs.coerceIn(0f, 2000f),
            releaseMs = releaseMs.coerceIn(0f, 5000f),
            tone = tone.coerceIn(0f, 1f),
            maxVoices = maxVoices.coerceIn(0, 16),
            voiceStickiness = voiceStickiness.coerceIn(0f, 1f),
            glideMs = glideMs.coerceIn(0f, 2000f),
            bpm = bpm.coerceIn(40f, 240f),
            gateLength = gateLength.coerceIn(0.05f, 1f),
        )
    }

    companion object {
        /** The pitch range the panel offers, in Hz. */
        const val MIN_PITCH_HZ = 20f
        const val MAX_PITCH_HZ = 20000f
    }
}
