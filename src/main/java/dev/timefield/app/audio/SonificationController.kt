package dev.timefield.app.audio

import android.content.Context
import android.media.AudioManager

import dev.timefield.app.audio.dsp.AudioParams
import dev.timefield.app.audio.dsp.DelayLine
import dev.timefield.app.audio.dsp.EffectsChain
import dev.timefield.app.audio.dsp.Freeverb
import dev.timefield.app.audio.dsp.LiveColumnSource
import dev.timefield.app.audio.dsp.OfflineRenderer
import dev.timefield.app.audio.dsp.ScoreGridSource
import dev.timefield.app.audio.dsp.WavEncoder
import dev.timefield.app.capture.CapturedCanvas
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.sonify.CanvasResampler
import dev.timefield.app.sonify.CellMapping
import dev.timefield.app.sonify.PlaybackGeometry
import dev.timefield.app.sonify.PlaybackOrder
import dev.timefield.app.sonify.ScoreGrid
import dev.timefield.app.ui.SoundSettings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinator that maps the current canvas + scan line + [SoundSettings] into a playable
 * synthesis request. Drives playback through [AudioOutput] and exposes a [PlaybackState]
 * flow for the UI.
 *
 * Playback routes through one shared [EffectsChain]. The export path ([renderWav]) runs a
 * chain of the same kind offline, its own for each export.
 */
class SonificationController(
    private val context: Context,
    /**
     * Optional PCM capture tap forwarded to the live [AudioOutput]. Null by default.
     */
    captureBus: SynthPcmCaptureBus? = null,
) : SonificationPlayer, OfflineSonifier {

    /**
     * Resampling grid size for canvas playback and export. The column rate locked to the scan
     * duration is also derived from COLUMNS.
     */
    private companion object {
        const val COLUMNS = 320
        const val ROWS = 256

        /** Row count for the live-mode pitch table. */
        const val LIVE_ROWS = 128

        /** Rate used when `OUTPUT_SAMPLE_RATE` is unavailable or unparsable. */
        const val FALLBACK_SAMPLE_RATE_HZ = 48000

        /**
         * Reads the device output rate so that the live output, the offline render and the WAV
         * header all use one rate.
         */
        fun queryNativeSampleRate(context: Context): Int {
            // The safe cast covers both a null service and an unexpected type. Either case falls
            // back to the default rate.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return FALLBACK_SAMPLE_RATE_HZ
            // getProperty can return null or a non-numeric string. toIntOrNull turns both into the
            // fallback.
            return am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
                ?: FALLBACK_SAMPLE_RATE_HZ
        }
    }

    // The device's native output rate, with 48 kHz as the fallback when
    // PROPERTY_OUTPUT_SAMPLE_RATE is unreadable.
    private val sampleRateHz = queryNativeSampleRate(context)
    /**
     * Delay, reverb and chain are all sized from the same sampleRateHz. A different rate here
     * would change delay times and reverb tuning relative to the output.
     */
    private val delay = DelayLine(sampleRateHz)
    private val reverb = Freeverb(sampleRateHz)
    /**
     * This single chain instance is handed to the live AudioOutput. Each renderWav gets a fresh
     * one, so an export never shares delay or reverb state with the audio thread or an earlier
     * export.
     */
    private val effectsChain = EffectsChain(delay, reverb, sampleRateHz)
    private val audioOutput =
        AudioOutput(context, effectsChain, sampleRateHz, captureBus = captureBus)
    // Source of the running live session; updateLiveParams() is a no-op while it is null.
    // Cleared on stopLive()/release().
    private var liveColumnSource: LiveColumnSource? = null

    /**
     * Starts at IDLE. After that, only PLAYING and STOPPED are written.
     */
    private val _state = MutableStateFlow(PlaybackState.IDLE)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    override fun play(
        canvas: CapturedCanvas,
        line: ScanLine,
        scanMode: ScanMode,
        continuous: Boolean,
        settings: SoundSettings,
        scanDurationSeconds: Float,
    ) {
        // The grid is rebuilt from the canvas on every call, so each play reflects the current
        // settings.
        val source = buildSource(canvas, line, scanMode, continuous, settings, scanDurationSeconds)
        audioOutput.start(
            source,
            toAudioParams(settings),
            onEnd = { _state.value = PlaybackState.STOPPED },
        )
        // PLAYING is set after start() returns. The onEnd callback sets STOPPED when the source
        // finishes.
        _state.value = PlaybackState.PLAYING
    }

    override fun stop() {
        audioOutput.stop()
        // STOPPED is set even if nothing was playing, so stop() can be called repeatedly.
        _state.value = PlaybackState.STOPPED
    }

    override fun release() {
        audioOutput.release()
        // Clearing the live source makes later updateLiveParams() calls no-ops.
        liveColumnSource = null
        _state.value = PlaybackState.STOPPED
    }

    /**
     * Start a live-mode playback session: opens an audio output that pulls from a new
     * [LiveColumnSource]. Returns the source so the caller can feed it note events. The
     * effects controls ([updateLiveParams]) still apply to this path.
     */
    fun startLive(settings: SoundSettings): LiveColumnSource {
        val voicing = SonificationParams.voicing(settings)
        // Live mode uses a fixed LIVE_ROWS (128) pitch table instead of the resampled grid's row
        // count.
        val freqHz = SonificationParams.buildFreqTable(settings, LIVE_ROWS)
        val source = LiveColumnSource(
            freqHz = freqHz,
            sampleRate = sampleRateHz,
            tauSeconds = voicing.tauSeconds,
            // Synth voices play at the shared synth headroom level.
            masterGain = SonificationParams.SYNTH_HEADROOM,
            attackSeconds = voicing.attackSeconds,
            releaseSeconds = voicing.releaseSeconds,
            toneCutoffHz = voicing.toneCutoffHz,
            maxVoices = settings.maxVoices,
            voiceStickiness = settings.voiceStickiness,
            glideMs = settings.glideMs,
            arpEnabled = settings.arpEnabled,
            arpBpm = settings.bpm,
            arpStepsPerBeat = settings.arpDivision.stepsPerBeat,
            arpMode = settings.arpMode,
            arpGateLength = settings.gateLength,
        )
        // Assigned before start(), so updateLiveParams() takes effect as soon as the session runs.
        liveColumnSource = source
        audioOutput.start(
            source,
            toAudioParams(settings),
            onEnd = { _state.value = PlaybackState.STOPPED },
        )
        _state.value = PlaybackState.PLAYING
        return source
    }

    /** Tear down the live session: stops playback and forgets the live source. */
    fun stopLive() {
        // stop() halts output and sets STOPPED before the live source is forgotten.
        stop()
        liveColumnSource = null
    }

    /**
     * Push updated effect values to the running output. No-op when no live session is
     * active.
     */
    fun updateLiveParams(settings: SoundSettings) {
        // This guard is the only thing that separates live sessions from grid or tape playback.
        // Effect updates are dropped outside a live session.
        if (liveColumnSource == null) return
        audioOutput.updateParams(toAudioParams(settings))
    }

    /**
     * Play a prepared [ScoreGrid] as a [ScoreGridSource]. Does nothing for a grid without
     * columns. The column rate comes from the settings, with no scan duration to lock to;
     * the settings also supply voicing, tone, scale, width and dynamics.
     */
    fun playTape(
        grid: ScoreGrid,
        settings: SoundSettings,
    ) {
        // An empty grid returns early, leaving the state and any running output untouched.
        if (grid.columns == 0) return
        val voicing = SonificationParams.voicing(settings)
        val freqHz = SonificationParams.buildFreqTable(settings, grid.rows)
        // A duration of 0f makes columnsPerSecond ignore lockToScanDuration, so the tape always
        // runs at settings.columnsPerSecond.
        val source = ScoreGridSource(
            grid = grid,
            freqHz = freqHz,
            sampleRate = sampleRateHz,
            columnsPerSecond = SonificationParams.columnsPerSecond(settings, 0f, grid.columns),
            amplitudeCurve = CellMapping.AmplitudeCurve(
                gamma = settings.gamma,
                gateThreshold = settings.gate,
            ),
            stereoWidth = settings.stereoWidth,
            continuous = false,
            tauSeconds = voicing.tauSeconds,
            masterGain = SonificationParams.SYNTH_HEADROOM,
            attackSeconds = voicing.attackSeconds,
            releaseSeconds = voicing.releaseSeconds,
            toneCutoffHz = voicing.toneCutoffHz,
            maxVoices = settings.maxVoices,
            voiceStickiness = settings.voiceStickiness,
            glideMs = settings.glideMs,
            arpEnabled = settings.arpEnabled,
            arpBpm = settings.bpm,
            arpStepsPerBeat = settings.arpDivision.stepsPerBeat,
            arpMode = settings.arpMode,
            arpGateLength = settings.gateLength,
        )
        audioOutput.start(
            source,
            toAudioParams(settings),
            onEnd = { _state.value = PlaybackState.STOPPED },
        )
        _state.value = PlaybackState.PLAYING
    }

    /**
     * Renders offline through its own effects chain and never changes the playback state.
     */
    override suspend fun renderWav(
        canvas: CapturedCanvas,
        line: ScanLine,
        scanMode: ScanMode,
        continuous: Boolean,
        settings: SoundSettings,
        scanDurationSeconds: Float,
    ): ByteArray {
        val source = buildSource(canvas, line, scanMode, continuous, settings, scanDurationSeconds)
        val chain = EffectsChain(DelayLine(sampleRateHz), Freeverb(sampleRateHz), sampleRateHz)
        val renderer = OfflineRenderer(source, chain)
        // Renders exactly source.totalFrames frames as separate left and right channels.
        val (left, right) = renderer.render(source.totalFrames, toAudioParams(settings))
        return WavEncoder.encode(left, right, sampleRateHz)
    }

    private fun buildSource(
        canvas: CapturedCanvas,
        line: ScanLine,
        scanMode: ScanMode,
        continuous: Boolean,
        settings: SoundSettings,
        scanDurationSeconds: Float,
    ): ScoreGridSource {
        val geometry = PlaybackGeometry(line, scanMode, continuous)
        // Size is fixed at COLUMNS x ROWS. Pitch inversion, playback order and rotation are all
        // applied during resampling.
        val grid = CanvasResampler.buildScoreGrid(
            canvas = canvas,
            geometry = geometry,
            columns = COLUMNS,
            rows = ROWS,
            reversePitchAxis = settings.reversePitchAxis,
            playbackOrder = if (settings.temporalPlayback) PlaybackOrder.TEMPORAL else PlaybackOrder.SPATIAL,
            rotate90 = settings.rotateScore90,
        )
        // Sized from grid.rows rather than ROWS, so the table length matches the grid actually
        // built.
        val freqHz = SonificationParams.buildFreqTable(settings, grid.rows)
        val voicing = SonificationParams.voicing(settings)
        // Locks the sweep to the scan duration when requested; otherwise the user-facing
        // column rate. Export and playback share this path.
        val columnsPerSecond = SonificationParams.columnsPerSecond(settings, scanDurationSeconds, COLUMNS)
        return ScoreGridSource(
            grid = grid,
            freqHz = freqHz,
            sampleRate = sampleRateHz,
            columnsPerSecond = columnsPerSecond,
            amplitudeCurve = CellMapping.AmplitudeCurve(
                gamma = settings.gamma,
                gateThreshold = settings.gate,
            ),
            stereoWidth = settings.stereoWidth,
            continuous = continuous,
            tauSeconds = voicing.tauSeconds,
            masterGain = SonificationParams.SYNTH_HEADROOM,
            attackSeconds = voicing.attackSeconds,
            releaseSeconds = voicing.releaseSeconds,
            toneCutoffHz = voicing.toneCutoffHz,
            maxVoices = settings.maxVoices,
            voiceStickiness = settings.voiceStickiness,
            glideMs = settings.glideMs,
            arpEnabled = settings.arpEnabled,
            arpBpm = settings.bpm,
            arpStepsPerBeat = settings.arpDivision.stepsPerBeat,
            arpMode = settings.arpMode,
            arpGateLength = settings.gateLength,
        )
    }

    private fun toAudioParams(settings: SoundSettings): AudioParams =
        SonificationParams.toAudioParams(settings)
}
