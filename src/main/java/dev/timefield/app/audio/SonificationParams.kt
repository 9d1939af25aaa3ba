package dev.timefield.app.audio

import dev.timefield.app.audio.dsp.AudioParams
import dev.timefield.app.sonify.NoteHz
import dev.timefield.app.sonify.PitchTable
import dev.timefield.app.sonify.Scale
import dev.timefield.app.ui.SoundScale
import dev.timefield.app.ui.SoundSettings

/**
 * Maps the user-facing [SoundSettings] knobs onto the parameters the sonification logic in
 * `app/sonify/` and the effect bus expect. Pure functions only — no Android handles.
 *
 * The pitch axis and row/pitch dispatch live in [PitchTable]; this layer just translates
 * UI values into those parameters.
 */
object SonificationParams {
    /** Output level for the synth voices. */
    const val SYNTH_HEADROOM = 0.3f

    /** Builds the effect-bus parameters from the user-facing settings. */
    fun toAudioParams(settings: SoundSettings): AudioParams =
        AudioParams(
            soundEnabled = true,
            delayEnabled = settings.delayEnabled,
            delayTimeMs = settings.delayTimeMs,
            delayFeedback = settings.delayFeedback,
            delayMix = settings.delayMix,
            reverbEnabled = settings.reverbEnabled,
            reverbRoomSize = settings.reverbRoomSize,
            reverbDamping = settings.reverbDamping,
            reverbMix = settings.reverbMix,
        )

    /**
     * Builds the synthesis voicing from the smoothing, envelope and tone settings, converting
     * milliseconds to seconds.
     */
    fun voicing(settings: SoundSettings): Voicing =
        Voicing(
            tauSeconds = settings.smoothingMs / 1000f,
            attackSeconds = settings.attackMs / 1000f,
            releaseSeconds = settings.releaseMs / 1000f,
            toneCutoffHz = toneToCutoffHz(settings.tone),
        )

    /**
     * Maps tone `[0..1]` onto a low-pass cutoff. `0` pins the cutoff at [TONE_MIN_HZ];
     * `1` and above return [Float.MAX_VALUE] (no filtering). The mapping is exponential:
     *
     *    cutoff_hz = TONE_MIN_HZ * (TONE_MAX_HZ / TONE_MIN_HZ)^tone    (tone in [0..1])
     *
     * At `tone = 0.5`: 400 Hz · `(18000/400)^0.5` ≈ 2.7 kHz. Out-of-range values are clamped
     * before the pow.
     */
    private fun toneToCutoffHz(tone: Float): Float {
        // This check runs before clamping, so any tone at or above 1 disables the filter instead
        // of clamping to TONE_MAX_HZ.
        if (tone >= 1f) return Float.MAX_VALUE
        // Negative tones clamp to 0, which pins the cutoff at TONE_MIN_HZ.
        val t = tone.coerceIn(0f, 1f).toDouble()
        // The ratio is 45. At tone 0.25 this gives 400 · 45^0.25 ≈ 400 · 2.59 ≈ 1036 Hz. At tone 0
        // it gives 400 Hz.
        return Math.pow((TONE_MAX_HZ / TONE_MIN_HZ).toDouble(), t).toFloat() * TONE_MIN_HZ
    }

    private const val TONE_MIN_HZ = 400f
    private const val TONE_MAX_HZ = 18000f

    /**
     * The synthesis voicing — the settings that shape how a grid is voiced. Derived from
     * [SoundSettings] by [voicing]; plain data, no Android handles.
     */
    data class Voicing(
        val tauSeconds: Float,
        val attackSeconds: Float,
        val releaseSeconds: Float,
        val toneCutoffHz: Float,
    )

    /**
     * Resolves the column clock. When `lockToScanDuration` is set and the duration is known
     * (`> 0`), the columns are spread over exactly that duration; otherwise the user-facing
     * column rate applies.
     */
    fun columnsPerSecond(
        settings: SoundSettings,
        scanDurationSeconds: Float,
        columns: Int,
    ): Float =
        if (settings.lockToScanDuration && scanDurationSeconds > 0f) {
            /**
             * For example, 320 columns over 8 s gives 40 columns per second. A longer scan plays
             * each column more slowly.
             */
            columns / scanDurationSeconds
        } else {
            // This path is also taken when the duration is zero or negative, which avoids dividing
            // by it.
            settings.columnsPerSecond
        }

    /**
     * Builds the precomputed Hz array for the given user-mapped settings (pitch range endpoints,
     * scale, root semitone, transpose). `rows` selects how finely the pitch axis is sampled.
     */
    fun buildFreqTable(
        settings: SoundSettings,
        rows: Int,
    ): FloatArray =
        PitchTable.buildFreqTable(
            lowHz = settings.pitchLowHz,
            highHz = settings.pitchHighHz,
            rows = rows,
            scale = settings.scale.toSonifyScale(),
            rootHz = rootHzFor(settings.rootSemitone),
            reversePitchAxis = false, // Drive via the row indexer; not the freq table.
            transposeSemitones = settings.transposeSemitones,
        )

    /**
     * Reference tuning for quantized scales: `rootSemitone` is an offset from MIDI note 60
     * (middle C).
     */
    private fun rootHzFor(rootSemitone: Int): Float = NoteHz.midiToHz(60 + rootSemitone)

    /**
     * Because the when is used as an expression, it must be exhaustive. A new SoundScale entry
     * will not compile until it is mapped here.
     */
    private fun SoundScale.toSonifyScale(): Scale =
        when (this) {
            SoundScale.CONTINUOUS -> Scale.CONTINUOUS
            SoundScale.CHROMATIC -> Scale.CHROMATIC
            SoundScale.MAJOR_PENTATONIC -> Scale.MAJOR_PENTATONIC
            SoundScale.MINOR_PENTATONIC -> Scale.MINOR_PENTATONIC
            SoundScale.HARMONIC_SERIES -> Scale.HARMONIC_SERIES
            SoundScale.MAJOR -> Scale.MAJOR
            SoundScale.MINOR -> Scale.MINOR
            SoundScale.DORIAN -> Scale.DORIAN
            SoundScale.WHOLE_TONE -> Scale.WHOLE_TONE
        }
}
