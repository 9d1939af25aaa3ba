package dev.timefield.app.camera

import android.util.Log
import androidx.camera.core.ImageAnalysis
import dev.timefield.app.audio.LiveSonifyControl
import dev.timefield.app.audio.SonificationController
import dev.timefield.app.engine.ScanController
import dev.timefield.app.sonify.CellMapping
import dev.timefield.app.sonify.LiveColumnSampler
import dev.timefield.app.sonify.ScoreTapeRing
import dev.timefield.app.ui.SoundSettings
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Binds live sonification to the camera's [ImageAnalysis] use case and owns the [ScoreTapeRing] the analyzer
 * writes into, so the recorded tape can be replayed later via [playTape]. Performs no mic permission check.
 */
class LiveSonifyController(
    private val session: ScanController,
    private val mirrorState: MirrorState,
    private val sonification: SonificationController,
    analysisFps: Int = ANALYSIS_FPS,
    tapeSeconds: Int = TAPE_SECONDS,
) : LiveSonifyControl {

    /**
     * Capacity is tapeSeconds × analysisFps frames, rounded up: 60 s at 30 fps gives 1800 frames
     * of N cells each.
     */
    private val tape = ScoreTapeRing(
        rows = N,
        capacity = kotlin.math.ceil(tapeSeconds.toDouble() * analysisFps).toInt(),
    )
    /**
     * Only updated on stopLive and resetTape, so it does not change while a live run is writing
     * frames.
     */
    private val _hasTapeFlow = MutableStateFlow(false)
    override val hasTapeFlow: StateFlow<Boolean> = _hasTapeFlow.asStateFlow()

    private var boundAnalysis: ImageAnalysis? = null
    private var boundExecutor: Executor? = null
    private var activeAnalyzer: LiveSonifyAnalyzer? = null

    /**
     * Remembers the analysis use case and its executor; if live sonification is already running, its analyzer
     * is installed on the new handle right away.
     */
    fun onAnalysisBound(analysis: ImageAnalysis, executor: Executor) {
        boundAnalysis = analysis
        boundExecutor = executor
        // Reinstalls the running analyzer after a rebind, so a live run keeps feeding the same
        // tape and audio source.
        activeAnalyzer?.let { analysis.setAnalyzer(executor, it) }
    }

    /**
     * Clears the analyzer from the bound analysis use case and forgets the handle.
     */
    fun onAnalysisReleased() {
        // activeAnalyzer is kept, so the next onAnalysisBound puts the running analyzer back.
        boundAnalysis?.clearAnalyzer()
        boundAnalysis = null
        boundExecutor = null
    }

    /**
     * Starts the live audio and installs a new [LiveSonifyAnalyzer]. If no analysis is bound yet, audio runs
     * alone until [onAnalysisBound] installs the analyzer.
     */
    override fun startLive(settings: SoundSettings) {
        val source = sonification.startLive(settings)
        val sampler = LiveColumnSampler(
            n = N,
            subSamples = SUB_SAMPLES,
            amplitudeCurve = CellMapping.AmplitudeCurve(settings.gamma, settings.gate),
            stereoWidth = settings.stereoWidth,
            reversePitchAxis = settings.reversePitchAxis,
        )
        val analyzer = LiveSonifyAnalyzer(session, mirrorState, sampler, source, tape)
        activeAnalyzer = analyzer
        // Needs both the use case and its executor; if either is missing, only the warning runs
        // and audio plays without frames.
        boundAnalysis?.let { boundExecutor?.let { exec -> it.setAnalyzer(exec, analyzer) } }
            ?: Log.w(TAG, "startLive with no bound analysis; audio-only until analysis binds")
    }

    /** Removes the analyzer and stops the live audio. The tape is kept. */
    override fun stopLive() {
        boundAnalysis?.clearAnalyzer()
        activeAnalyzer = null
        sonification.stopLive()
        // The tape is kept across runs, so this reflects frames from this run and any earlier ones
        // not yet reset.
        _hasTapeFlow.value = !tape.isEmpty
    }

    /** Passes changed settings on to the live audio. */
    override fun updateLiveParams(settings: SoundSettings) = sonification.updateLiveParams(settings)

    /** Clears the recorded tape. */
    override fun resetTape() {
        tape.clear()
        _hasTapeFlow.value = false
    }

    /**
     * Replays the recorded [tape] via [SonificationController.playTape].
     */
    override fun playTape(settings: SoundSettings) {
        sonification.playTape(tape.toScoreGrid(), settings)
    }

    override fun hasTape(): Boolean = !tape.isEmpty

    private companion object {
        const val TAG = "TimefieldLiveSonify"
        // The sampler and the tape share N, so every sampled column has the cell count the ring
        // stores.
        const val N = 128
        const val SUB_SAMPLES = 4
        const val ANALYSIS_FPS = 30
        const val TAPE_SECONDS = 60
    }
}
