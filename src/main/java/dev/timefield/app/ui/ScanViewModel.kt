/*
 * Bridges the screen and the scan engine: user intents become ScanCommands submitted to
 * ScanController or calls on the canvas, background, overlay, live-swap and device-motion sinks,
 * and each change is also mirrored into local StateFlows the panels observe. Most setters follow
 * one pattern: reject while a scan is RUNNING or PAUSED if the setting is structural, clamp the
 * value, drop no-op repeats, update local state, then forward it. Stills and WAV exports go
 * through an asynchronous capture callback, run on ioDispatcher, and publish their result on
 * mainDispatcher only if their generation counter still matches. Live sonification is started and
 * stopped from a collector on the engine's status, and preset storage runs on ioDispatcher.
 */
package dev.timefield.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.timefield.app.audio.LiveSonifyControl
import dev.timefield.app.audio.NoopLiveSonify
import dev.timefield.app.audio.OfflineSonifier
import dev.timefield.app.audio.PlaybackState
import dev.timefield.app.audio.SonificationPlayer
import dev.timefield.app.camera.RecState
import dev.timefield.app.camera.RecordingHost
import dev.timefield.app.capture.CaptureRequestor
import dev.timefield.app.capture.SaveState
import dev.timefield.app.capture.SoundExportState
import dev.timefield.app.capture.SoundWriter
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.capture.StillMetadata
import dev.timefield.app.capture.StillWriter
import dev.timefield.app.engine.BackgroundLockSink
import dev.timefield.app.engine.CanvasResolution
import dev.timefield.app.engine.CanvasResolutionSink
import dev.timefield.app.engine.CompletionPolicy
import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.engine.DeviceMotionConfigSink
import dev.timefield.app.engine.LfoMaster
import dev.timefield.app.engine.LineLfoConfig
import dev.timefield.app.engine.LineLfoController
import dev.timefield.app.engine.LiveSwapSink
import dev.timefield.app.engine.OverlayOpacitySink
import dev.timefield.app.engine.Preset
import dev.timefield.app.engine.RotationContinuity
import dev.timefield.app.engine.ScanCommand
import dev.timefield.app.engine.ScanController
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.UiSnapshot
import dev.timefield.app.engine.Vec2
import dev.timefield.app.engine.Waveform
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.engine.swap.MeltGradient
import dev.timefield.app.preset.PresetStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import java.util.UUID

/**
 * Thin adapter between the UI and the engine. It exposes the engine's snapshots and
 * forwards user intents as commands.
 */
class ScanViewModel(
    private val controller: ScanController,
    private val capture: CaptureRequestor,
    private val stillWriter: StillWriter,
    private val recording: RecordingHost,
    private val presetStore: PresetStore,
    private val canvasRes: CanvasResolutionSink,
    private val backgroundLockSink: BackgroundLockSink,
    // Live camera/canvas overlay blend (0 hidden ↔ 1 full-cover).
    private val overlaySink: OverlayOpacitySink,
    private val liveSwapSink: LiveSwapSink,
    private val deviceMotionConfig: DeviceMotionConfigSink,
    // Released in onCleared().
    private val sonificationPlayer: SonificationPlayer,
    internal val offlineSonifier: OfflineSonifier,
    internal val soundWriter: SoundWriter,
    // Live (during-scan) + tape sonification. Defaults to the no-op.
    internal val liveSonify: LiveSonifyControl = NoopLiveSonify,
    private val lineLfoController: LineLfoController = LineLfoController(),
    private val appVersion: String,
    // Preset I/O and the deferred save-to-file work run here.
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Results of off-thread work are published back on this dispatcher.
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    companion object {
        /**
         * Origin line that resetAllToDefaults submits; it is built with ScanLine.vertical(0.5f).
         */
        val DEFAULT_ORIGIN_LINE: ScanLine = ScanLine.vertical(0.5f)

        /**
         * Builds the provider factory. It passes every collaborator positionally, so the order
         * must match the constructor; ioDispatcher and mainDispatcher are not passed and take
         * their defaults, Dispatchers.IO and Dispatchers.Main.immediate.
         */
        fun factory(
            controller: ScanController, capture: CaptureRequestor, stillWriter: StillWriter,
            recording: RecordingHost,
            presetStore: PresetStore,
            canvasRes: CanvasResolutionSink,
            backgroundLockSink: BackgroundLockSink, overlaySink: OverlayOpacitySink,
            liveSwapSink: LiveSwapSink,
            deviceMotionConfig: DeviceMotionConfigSink,
            sonificationPlayer: SonificationPlayer,
            offlineSonifier: OfflineSonifier,
            soundWriter: SoundWriter,
            liveSonify: LiveSonifyControl,
            lineLfoController: LineLfoController,
            appVersion: String,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                // The initializer runs once, when the ViewModelProvider first asks for a
                // ScanViewModel; later requests from the same owner get the same instance.
                initializer {
                    ScanViewModel(
                        controller, capture, stillWriter, recording, presetStore, canvasRes,
                        backgroundLockSink, overlaySink, liveSwapSink, deviceMotionConfig,
                        sonificationPlayer, offlineSonifier, soundWriter, liveSonify,
                        lineLfoController, appVersion,
                    )
                }
            }
    }

    /**
     * Loading the presets happens off the calling thread. runCatching drops any failure, so a load
     * error shows no notice.
     */
    init {
        // load() hydrates the persisted user presets; do that off the calling thread.
        viewModelScope.launch(ioDispatcher) { runCatching { presetStore.load() } }
    }

    // Reactive view of everything the UI needs to render. stateIn makes it the single
    // source of truth screens observe (replayed, shared, only active while collected).
    val uiState: StateFlow<ScanUiState> =
        controller.snapshots
            .map { it.toUiState() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ScanUiState.Idle)

    /**
     * The raw engine snapshots, neither mapped nor re-shared; uiState is the derived view.
     * Collectors here see every engine emission.
     */
    val overlaySnapshot: StateFlow<UiSnapshot>
        get() = controller.snapshots

    // Local UI-only flags mirrored from commands.
    private val _controls = MutableStateFlow(
        ControlsState(
            scanMode = controller.snapshots.value.scanMode,
            sourceMode = controller.snapshots.value.sourceMode,
        ),
    )
    /**
     * Holds the values this class last sent, not values read back from the engine. Only scanMode
     * and sourceMode are seeded from the engine's current snapshot at construction, and every
     * other field starts at the ControlsState defaults.
     */
    val controls: StateFlow<ControlsState> = _controls.asStateFlow()

    /** Save-pipeline result. Separate from [controls] so a save never touches the loop. */
    internal val _saveState = MutableStateFlow<SaveState>(SaveState.Idle)
    /**
     * Written only by the save path and by resets. Reset and Done-to-Start also bump
     * saveGeneration, so a result still in flight can't overwrite their Idle.
     */
    val saveState: StateFlow<SaveState> = _saveState.asStateFlow()

    /**
     * Taken from the recording host as is; onRecordModeToggle reads its current value to refuse
     * mode changes while a recording is not Inactive.
     */
    val recordingState: StateFlow<RecState>
        get() = recording.state

    /** Bumped on every new Save (and on resets) so a stale result can't overwrite a newer state. */
    @Volatile internal var saveGeneration = 0

    /** Line-LFO config for the LINE panel. Mirrors [LineLfoController.config]; re-published
     *  whenever it is mutated. */
    private val _lineLfo = MutableStateFlow(lineLfoController.config)
    /**
     * Starts from the controller's config at construction. After that it changes only when
     * publishLfo runs, so every LFO write must be followed by publishLfo or the panel falls
     * behind.
     */
    val lineLfo: StateFlow<LineLfoConfig> = _lineLfo.asStateFlow()

    /** Master toggle — hide the control panels after an idle timeout. */
    private val _autoHideControls = MutableStateFlow(false)
    /**
     * Local flag only: setAutoHideControls stores it and nothing is forwarded to the engine.
     */
    val autoHideControls: StateFlow<Boolean> = _autoHideControls.asStateFlow()

    /** App-wide UI opacity. Default 1.0 (fully opaque). Distinct from [overlayOpacity]. */
    private val _uiOpacity = MutableStateFlow(1.0f)
    /**
     * Written through clampUiOpacity. resetAllToDefaults puts it back to 1.0.
     */
    val uiOpacity: StateFlow<Float> = _uiOpacity.asStateFlow()

    /** Background lock: freeze the persistent backdrop. */
    private val _backgroundLock = MutableStateFlow(false)
    /**
     * Changed only through setBackgroundLock, which calls the sink only when the value actually
     * flips.
     */
    val backgroundLock: StateFlow<Boolean> = _backgroundLock.asStateFlow()

    /** Overlay blend: 0 = pure generative, 1 = camera fully covers the canvas. Default 0. */
    private val _overlayOpacity = MutableStateFlow(0.0f)
    /**
     * Kept in the range 0 to 1 by onOverlayOpacityChanged, and sent to overlaySink only when the
     * clamped value differs.
     */
    val overlayOpacity: StateFlow<Float> = _overlayOpacity.asStateFlow()

    /**
     * Melt mode flag. It is true when the mode cycle is on its Melt step; currentModeStep reads it
     * to find the position in that cycle.
     */
    private val _liveSwap = MutableStateFlow(false)
    /**
     * Changed only through setLiveSwapEnabled, which skips the sink call when the value is
     * unchanged.
     */
    val liveSwap: StateFlow<Boolean> = _liveSwap.asStateFlow()

    /** Melt knobs → [LiveSwapSink], pushed together via [LiveSwapSink.setMeltConfig]. */
    private val _meltDirection = MutableStateFlow(SlitDirection.DOWN)
    /**
     * The three melt knobs are always sent as one triple by pushMeltConfig, so each stores its
     * value before that call.
     */
    val meltDirection: StateFlow<SlitDirection> = _meltDirection.asStateFlow()
    private val _meltIntensity = MutableStateFlow(0.5f)
    val meltIntensity: StateFlow<Float> = _meltIntensity.asStateFlow()
    private val _meltSliceSize = MutableStateFlow(MeltGradient.DEFAULT_SLICE_SIZE)
    /**
     * Starting slice size is 1/960, which is also the floor that onMeltSliceSizeChanged enforces.
     */
    val meltSliceSize: StateFlow<Float> = _meltSliceSize.asStateFlow()

    /** Preset notices (scene hints and I/O errors). null = nothing to show. Cleared only
     *  when the user dismisses it (see [onPresetNoticeDismissed]). */
    internal val _presetNotice = MutableStateFlow<String?>(null)
    /**
     * Holds either a scene-hint text or an I/O error message. noticeHintId tells the two apart
     * when the notice is dismissed.
     */
    val presetNotice: StateFlow<String?> = _presetNotice.asStateFlow()

    /** The id of the built-in scene hint currently on screen, or null if the visible notice
     *  isn't a hint. Dismissing THIS notice is what marks that hint seen. */
    internal var noticeHintId: String? = null

    /** The name of the last applied or saved preset; written into still metadata. */
    @Volatile private var currentPresetName: String? = null

    /**
     * Chooses between recording.toggle and recording.toggleAudioOnly when Record is pressed.
     */
    private val _recordMode = MutableStateFlow(RecordMode.VIDEO)
    val recordMode: StateFlow<RecordMode> = _recordMode.asStateFlow()

    /** Sonification settings, mutated by the Sound-panel controls. */
    private val _soundSettings = MutableStateFlow(SoundSettings())
    /**
     * Every Sound-panel edit goes through clampedForUi before it is stored. A running live take is
     * sent each new value by the second init collector.
     */
    val soundSettings: StateFlow<SoundSettings> = _soundSettings.asStateFlow()

    /** Which capture the Play action is built from. Defaults to the scan canvas. */
    private val _playSource = MutableStateFlow(PlaySource.CANVAS)
    /**
     * When TAPE is selected and no tape exists, Play does nothing; it does not fall back to the
     * canvas.
     */
    val playSource: StateFlow<PlaySource> = _playSource.asStateFlow()

    /** Live-sonification opt-in. While set AND a scan is [ScanStatus.RUNNING], the scan is
     *  sonified live. Defaults off. */
    private val _liveSonifyOn = MutableStateFlow(false)
    /**
     * Also sent to recording.setSonifyRecording whenever it is toggled or forced off by a bind
     * failure.
     */
    val liveSonifyOn: StateFlow<Boolean> = _liveSonifyOn.asStateFlow()

    /** True once the live-analysis bind has failed; cleared when analysis becomes available. */
    private val _liveSonifyUnavailable = MutableStateFlow(false)
    /**
     * While true, onLiveSonifyToggled is ignored. It is set by onLiveSonifyBindFailed and cleared
     * only by onLiveAnalysisAvailable.
     */
    val liveSonifyUnavailable: StateFlow<Boolean> = _liveSonifyUnavailable.asStateFlow()

    /** True while recording is reported unavailable. */
    private val _recordingUnavailable = MutableStateFlow(false)
    /**
     * Written only by onRecordingAvailabilityChanged; no method in this class reads it.
     */
    val recordingUnavailable: StateFlow<Boolean> = _recordingUnavailable.asStateFlow()

    /** Whether a live take is currently running on [liveSonify]. */
    private var liveTakeActive = false

    /**
     * Every field these collectors touch is declared above this block on purpose. viewModelScope
     * dispatches on Main.immediate, so when the ViewModel is built on the main thread a collector
     * may start running inside the constructor, before later fields are initialized.
     */
    init {
        // Seeded with the current status. The first value distinctUntilChanged emits is that same
        // status, so the first freshTake is judged against itself.
        var prevStatus: ScanStatus = controller.snapshots.value.status
        // Start/stop the live take as the scan status changes; a take entered from anything
        // but PAUSED starts on a fresh tape.
        viewModelScope.launch {
            // Only real status changes reach syncLiveSonify. Example: IDLE→RUNNING gives
            // freshTake=true and the tape is reset; RUNNING→PAUSED stops the take; PAUSED→RUNNING
            // gives freshTake=false, so the take resumes on the same tape.
            controller.snapshots
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    syncLiveSonify(status, freshTake = prevStatus != ScanStatus.PAUSED)
                    // Updated after the sync call, so the next transition compares against the
                    // status just handled.
                    prevStatus = status
                }
        }
        // Forward sound-setting edits to a running live take.
        viewModelScope.launch {
            // A StateFlow replays its current value and skips equal ones. So the first emission
            // does nothing, because no take is active yet, and an edit that clampedForUi turns
            // back into the same settings never reaches startLive again.
            _soundSettings.collect { settings ->
                if (liveTakeActive) liveSonify.startLive(settings)
            }
        }
    }

    /** Whether the live-take tape has captured scan columns — gates the tape play source. */
    val tapeAvailable: StateFlow<Boolean> = liveSonify.hasTapeFlow

    /** WAV-export phase. Separate from [controls] so a write never reads as a recipe change. */
    internal val _soundExportState = MutableStateFlow<SoundExportState>(SoundExportState.Idle)
    val soundExportState: StateFlow<SoundExportState> = _soundExportState.asStateFlow()

    /** Generation guard: bumped on every export and by [clearSoundExport], so an in-flight
     *  write that returns after a clear is dropped. */
    @Volatile internal var exportGeneration = 0

    /** Scan-active right now: RUNNING or PAUSED. */
    private val scanActive: Boolean
        get() = controller.snapshots.value.status.let {
            // DONE and IDLE both count as inactive, so structural settings and presets are
            // editable again once a scan finishes.
            it == ScanStatus.RUNNING || it == ScanStatus.PAUSED
        }

    /** Structural parameters (mode, source, time mode, rotation, canvas size) are frozen
     *  while a scan is active. */
    private val structuralLocked: Boolean
        get() = scanActive

    /**
     * Does nothing unless the scan is RUNNING or PAUSED, so Stop is never sent to an idle or
     * finished engine.
     */
    fun onStopClicked() {
        if (!scanActive) return
        controller.submit(ScanCommand.Stop)
    }

    // Unified Start / Pause / Resume. From DONE the finished canvas is reset and a new scan starts.
    fun onScanClicked() {
        // All four statuses are matched, so one button covers start, restart after DONE, and
        // pause/resume.
        when (controller.snapshots.value.status) {
            ScanStatus.IDLE -> controller.submit(ScanCommand.Start)
            ScanStatus.DONE -> {
                // The generation is bumped before the state is cleared, so a still save from the
                // finished scan that returns later is dropped instead of showing a result for a
                // wiped canvas.
                saveGeneration++
                _saveState.value = SaveState.Idle
                clearSoundExport()
                sonificationPlayer.stop()
                // Reset is sent before Start, so the new scan begins on an empty canvas rather
                // than on the finished one.
                controller.submit(ScanCommand.Reset)
                controller.submit(ScanCommand.Start)
            }
            ScanStatus.RUNNING, ScanStatus.PAUSED -> controller.submit(ScanCommand.TogglePause)
        }
    }

    /** Wipe the live canvas (destructive) and return to IDLE. Clears the saved-overlay too. */
    fun onResetClicked() {
        // Same teardown as restarting from DONE, minus the Start: pending save and export results
        // are invalidated, and playback of the old canvas is stopped before the wipe.
        saveGeneration++
        _saveState.value = SaveState.Idle
        clearSoundExport()
        sonificationPlayer.stop()
        controller.submit(ScanCommand.Reset)
    }

    /** Toggle the LINE lock (local flag). */
    fun onToggleLineLock() {
        // Only the local flag changes; nothing is submitted to the controller.
        _controls.update { it.copy(lineLocked = !it.lineLocked) }
    }

    /** Nav applied a change to the line (pan / rotate): route it to the controller. */
    fun onLineEdited(line: ScanLine) {
        // No structural lock applies here, so the line can be moved or rotated during a running
        // scan.
        controller.submit(ScanCommand.SetOriginLine(line))
    }

    /** Set the scan mode. Continuous and the slit shape are cleared when the new mode can't
     *  carry them; the front speeds are re-seeded to the new mode's shape. */
    fun onScanModeSelected(mode: ScanMode) {
        // Structural settings are frozen while a scan runs; repeats of the current mode are also
        // ignored, so no command goes out.
        if (structuralLocked) return
        if (mode == _controls.value.scanMode) return
        val c = _controls.value
        // Example: continuous is on and the new mode can't carry it. Then clearContinuous is true,
        // resultingContinuous is false, and the shape check below runs with continuous off, so a
        // shape may survive that continuous alone would have removed.
        val clearContinuous = c.continuous && !continuousAvailable(mode)
        val resultingContinuous = if (clearContinuous) false else c.continuous
        val clearShape = c.slitShape != null && !shapeAvailable(mode, resultingContinuous)
        // Local state is written before submitSpeeds, because submitSpeeds reads _controls to
        // decide how many speeds the new mode takes.
        _controls.update {
            it.copy(scanMode = mode, continuous = resultingContinuous,
                slitShape = if (clearShape) null else it.slitShape)
        }
        controller.submit(ScanCommand.SetScanMode(mode))
        // The mode is sent first, then the clears, so the engine never sees continuous or a shape
        // paired with a mode that can't carry them.
        if (clearContinuous) controller.submit(ScanCommand.SetContinuous(false))
        if (clearShape) controller.submit(ScanCommand.SetSlitShapeKind(null))
        submitSpeeds()
    }

    /** Toggle continuous mode; turning it on clears the slit shape. */
    fun onContinuousToggled() {
        // Ignored during a scan, and also when the current mode doesn't offer continuous.
        if (structuralLocked) return
        val c = _controls.value
        if (!continuousAvailable(c.scanMode)) return
        val next = !c.continuous
        // A shape is cleared only when switching continuous on; switching it off leaves the shape
        // (already null) alone.
        val clearShape = next && c.slitShape != null
        _controls.update {
            it.copy(continuous = next,
                    slitShape = if (clearShape) null else it.slitShape)
        }
        controller.submit(ScanCommand.SetContinuous(next))
        if (clearShape) controller.submit(ScanCommand.SetSlitShapeKind(null))
    }

    /**
     * Structural, so it is locked during a scan; selecting the current source sends nothing.
     */
    fun onSourceModeSelected(mode: SourceMode) {
        if (structuralLocked) return
        if (mode == _controls.value.sourceMode) return
        _controls.update { it.copy(sourceMode = mode) }
        controller.submit(ScanCommand.SetSourceMode(mode))
    }

    /** Linking copies speed A onto speed B. */
    fun onSpeedsLinkedToggled() {
        // The read and the flip happen inside one update, so the toggle and the copy of A onto B
        // are applied together. Example: A=0.4, B=0.7, linking sets B=0.4; unlinking keeps B at
        // 0.4.
        _controls.update {
            val linked = !it.speedsLinked
            it.copy(speedsLinked = linked, speedB = if (linked) it.speedA else it.speedB)
        }
        submitSpeeds()
    }

    fun onSpeedsChanged(a: Float, b: Float) {
        // While linked, b is ignored and B follows A. Example: linked, (0.6, 0.9) stores A=0.6 and
        // B=0.6.
        _controls.update { it.copy(speedA = a, speedB = if (it.speedsLinked) a else b) }
        submitSpeeds()
    }

    /**
     * Sent as given, with no clamp and no equality check.
     */
    fun onSlitWidthChanged(width: Float) {
        _controls.update { it.copy(slitWidth = width) }
        controller.submit(ScanCommand.SetSlitWidth(width))
    }

    fun onSlitSoftnessChanged(value: Float) {
        // Example: 1.3 becomes 1.0 and -0.2 becomes 0.0, and the stored and submitted values are
        // always the same.
        val coerced = value.coerceIn(0f, 1f)
        _controls.update { it.copy(slitSoftness = coerced) }
        controller.submit(ScanCommand.SetSlitSoftness(coerced))
    }

    /**
     * Gates every shape control below, so shape edits are dropped, not stored, in a mode or
     * continuous setting that can't carry a shape.
     */
    private fun shapeControlsAvailable(): Boolean {
        val c = _controls.value
        return shapeAvailable(c.scanMode, c.continuous)
    }

    /**
     * null is a valid kind and clears the shape in both local state and the engine.
     */
    fun onShapeKindChanged(waveform: Waveform?) {
        if (!shapeControlsAvailable()) return
        _controls.update { it.copy(slitShape = waveform) }
        controller.submit(ScanCommand.SetSlitShapeKind(waveform))
    }

    fun onShapeDepthChanged(depth: Float) {
        if (!shapeControlsAvailable()) return
        // Depth is capped at 0.3; for example, 0.5 is stored and sent as 0.3.
        val coerced = depth.coerceIn(0f, 0.3f)
        _controls.update { it.copy(shapeDepth = coerced) }
        controller.submit(ScanCommand.SetShapeDepth(coerced))
    }

    fun onShapeFreqChanged(freq: Float) {
        if (!shapeControlsAvailable()) return
        // Spatial frequency is kept between 0 and 8.
        val coerced = freq.coerceIn(0f, 8f)
        _controls.update { it.copy(shapeSpatialFreq = coerced) }
        controller.submit(ScanCommand.SetShapeSpatialFreq(coerced))
    }

    fun onWaveSpeedChanged(cyclesPerSec: Float) {
        if (!shapeControlsAvailable()) return
        // The sign is kept while the size is capped at 4 cycles per second, so -6 becomes -4.
        val coerced = cyclesPerSec.coerceIn(-4f, 4f)
        _controls.update { it.copy(waveSpeed = coerced) }
        controller.submit(ScanCommand.SetWaveSpeed(coerced))
    }

    fun onEnvFalloffChanged(falloff: Float) {
        if (!shapeControlsAvailable()) return
        // Falloff is kept between 0 and 1.
        val coerced = falloff.coerceIn(0f, 1f)
        _controls.update { it.copy(envFalloff = coerced) }
        controller.submit(ScanCommand.SetShapeEnvFalloff(coerced))
    }

    fun onMirroredToggled(mirrored: Boolean) {
        if (!shapeControlsAvailable()) return
        _controls.update { it.copy(mirrored = mirrored) }
        controller.submit(ScanCommand.SetMirrored(mirrored))
    }

    fun onBreatheRateChanged(cyclesPerSec: Float) {
        if (!shapeControlsAvailable()) return
        // The breathe rate is kept between 0 and 2 cycles per second.
        val coerced = cyclesPerSec.coerceIn(0f, 2f)
        _controls.update { it.copy(breatheRate = coerced) }
        controller.submit(ScanCommand.SetBreatheRate(coerced))
    }

    /**
     * No clamp and no equality check, so every call is submitted.
     */
    fun onOpacityChanged(opacity: Float) {
        _controls.update { it.copy(opacity = opacity) }
        controller.submit(ScanCommand.SetOpacity(opacity))
    }

    fun onCompositeModeSelected(mode: CompositeMode) {
        // Re-selecting the current mode sends nothing.
        if (mode == _controls.value.compositeMode) return
        _controls.update { it.copy(compositeMode = mode) }
        controller.submit(ScanCommand.SetCompositeMode(mode))
    }

    fun onSmoothChangesToggled() {
        // Toggles from the stored flag, then stores and submits the same new value.
        val enabled = !_controls.value.smoothChanges
        _controls.update { it.copy(smoothChanges = enabled) }
        controller.submit(ScanCommand.SetSmoothing(enabled))
    }

    fun onMotionSmoothingChanged(amount: Float) {
        val coerced = amount.coerceIn(0f, 1f)
        // The check runs after clamping, so dragging past either end sends one command, not one
        // per event.
        if (coerced == _controls.value.motionSmoothing) return
        _controls.update { it.copy(motionSmoothing = coerced) }
        controller.submit(ScanCommand.SetMotionSmoothing(coerced))
    }

    fun onDeviceMotionEnabledChanged(on: Boolean) {
        // Device-motion settings go to deviceMotionConfig, not to the scan controller.
        _controls.update { it.copy(deviceMotionEnabled = on) }
        deviceMotionConfig.setDeviceMotionEnabled(on)
    }

    fun onJiggleEnabledChanged(on: Boolean) {
        _controls.update { it.copy(jiggleEnabled = on) }
        deviceMotionConfig.setJiggleEnabled(on)
    }

    fun onJiggleSensitivityChanged(amount: Float) {
        // The 0–1 sensitivity is sent as the jiggle gain unchanged after clamping.
        val coerced = amount.coerceIn(0f, 1f)
        _controls.update { it.copy(jiggleSensitivity = coerced) }
        deviceMotionConfig.setJiggleGain(coerced)
    }

    fun onTiltMoveEnabledChanged(on: Boolean) {
        _controls.update { it.copy(tiltMoveEnabled = on) }
        deviceMotionConfig.setTiltMoveEnabled(on)
    }

    fun onMoveSensitivityChanged(amount: Float) {
        // Same as jiggle: clamped to 0–1 and sent as the move gain.
        val coerced = amount.coerceIn(0f, 1f)
        _controls.update { it.copy(moveSensitivity = coerced) }
        deviceMotionConfig.setMoveGain(coerced)
    }

    /** Re-publish the controller's config so the LINE panel reflects every LFO write. */
    private fun publishLfo() {
        // Reads the controller's config back after a write, so the panel sees what the controller
        // holds, not the value that was passed in.
        _lineLfo.value = lineLfoController.config
    }

    // Each LFO control writes the controller field then publishes. Clamp ranges:
    // rate [0,2] Hz, drift depth [0,0.3], rotate depth [0,0.79].
    fun onLfoDriftEnabledChanged(on: Boolean) { lineLfoController.setDriftEnabled(on); publishLfo() }
    fun onLfoDriftWaveformSelected(w: Waveform) { lineLfoController.setDriftWaveform(w); publishLfo() }
    /**
     * Example: 3.5 Hz is stored as 2 Hz; negative rates become 0.
     */
    fun onLfoDriftRateHzChanged(hz: Float) { lineLfoController.setDriftRateHz(hz.coerceIn(0f, 2f)); publishLfo() }
    fun onLfoDriftDepthChanged(depth: Float) { lineLfoController.setDriftDepth(depth.coerceIn(0f, 0.3f)); publishLfo() }
    fun onLfoRotateEnabledChanged(on: Boolean) { lineLfoController.setRotateEnabled(on); publishLfo() }
    fun onLfoRotateWaveformSelected(w: Waveform) { lineLfoController.setRotateWaveform(w); publishLfo() }
    fun onLfoRotateRateHzChanged(hz: Float) { lineLfoController.setRotateRateHz(hz.coerceIn(0f, 2f)); publishLfo() }
    /**
     * Rotate depth has its own cap of 0.79, unlike drift depth's 0.3.
     */
    fun onLfoRotateDepthChanged(depth: Float) { lineLfoController.setRotateDepth(depth.coerceIn(0f, 0.79f)); publishLfo() }

    /** Toggle the LINE-LFO master. */
    fun onLfoMasterToggled() {
        // LfoMaster.toggleMaster builds a whole new config from the current one, and set replaces
        // it in one step instead of field by field.
        lineLfoController.set(LfoMaster.toggleMaster(lineLfoController.config))
        publishLfo()
    }

    fun onLfoDriftAmountChanged(depth: Float) {
        val d = depth.coerceIn(0f, 0.3f)
        // Same clamp as onLfoDriftDepthChanged, but the value goes through
        // LfoMaster.withDriftAmount, which rebuilds the whole config.
        lineLfoController.set(LfoMaster.withDriftAmount(lineLfoController.config, d))
        publishLfo()
    }

    fun onLfoRotateAmountChanged(depth: Float) {
        val d = depth.coerceIn(0f, 0.79f)
        // Clamped to the rotate range of 0 to 0.79 before LfoMaster.withRotateAmount builds the
        // new config.
        lineLfoController.set(LfoMaster.withRotateAmount(lineLfoController.config, d))
        publishLfo()
    }

    fun setAutoHideControls(enabled: Boolean) {
        // Stored as given; the idle-timeout behavior is left to whoever observes the flag.
        _autoHideControls.value = enabled
    }

    fun onUiOpacityChanged(alpha: Float) {
        // The clamping rule lives in clampUiOpacity; the value is stored without an equality
        // check.
        _uiOpacity.value = clampUiOpacity(alpha)
    }

    /**
     * Put the whole recipe back at factory defaults, keeping the camera choice and EV info,
     * and push every default to the engine, sinks and LFO.
     */
    fun resetAllToDefaults() {
        // There is no scan-active guard here, so structural defaults are submitted even during a
        // scan.
        val cur = _controls.value
        val defaults = ControlsState()
        // _controls is replaced before submitSpeeds runs, so the default mode's speed list is
        // built from the default speeds, not the old ones.
        _controls.value = defaults.copy(frontCamera = cur.frontCamera, evInfo = cur.evInfo)
        controller.submit(ScanCommand.SetScanMode(defaults.scanMode))
        controller.submit(ScanCommand.SetContinuous(defaults.continuous))
        controller.submit(ScanCommand.SetSourceMode(defaults.sourceMode))
        submitSpeeds()
        controller.submit(ScanCommand.SetSlitWidth(defaults.slitWidth))
        controller.submit(ScanCommand.SetSlitSoftness(defaults.slitSoftness))
        controller.submit(ScanCommand.SetCompositeMode(defaults.compositeMode))
        controller.submit(ScanCommand.SetOpacity(defaults.opacity))
        controller.submit(ScanCommand.SetCompletionPolicy(defaults.completionPolicy))
        controller.submit(ScanCommand.SetRotationContinuity(defaults.rotationContinuity))
        controller.submit(ScanCommand.SetSmoothing(defaults.smoothChanges))
        controller.submit(ScanCommand.SetSlitShapeKind(defaults.slitShape))
        controller.submit(ScanCommand.SetShapeDepth(defaults.shapeDepth))
        controller.submit(ScanCommand.SetShapeSpatialFreq(defaults.shapeSpatialFreq))
        controller.submit(ScanCommand.SetWaveSpeed(defaults.waveSpeed))
        controller.submit(ScanCommand.SetShapeEnvFalloff(defaults.envFalloff))
        controller.submit(ScanCommand.SetMirrored(defaults.mirrored))
        controller.submit(ScanCommand.SetBreatheRate(defaults.breatheRate))
        controller.submit(ScanCommand.SetMotionSmoothing(defaults.motionSmoothing))
        // Canvas resolution goes to its own sink, not to the controller.
        canvasRes.setCanvasResolution(defaults.canvasResolution)
        _soundSettings.value = SoundSettings()
        _overlayOpacity.value = 0.0f
        // Overlay and melt are written directly rather than through their handlers, which skip
        // equal values; this way the sink always receives the defaults.
        overlaySink.setOverlayOpacity(0.0f)
        _meltDirection.value = SlitDirection.DOWN
        _meltIntensity.value = 0.5f
        _meltSliceSize.value = MeltGradient.DEFAULT_SLICE_SIZE
        // setLiveSwapEnabled and setBackgroundLock call their sinks only if the value changes, so
        // a mode that is already off sends nothing.
        setLiveSwapEnabled(false)
        // The melt triple is sent after the three defaults are stored, so the sink gets all of
        // them at once.
        pushMeltConfig()
        setBackgroundLock(false)
        _autoHideControls.value = false
        _uiOpacity.value = 1.0f
        // Each LFO field is reset one by one, and publishLfo runs once at the end so the panel
        // updates a single time.
        lineLfoController.setDriftEnabled(false)
        lineLfoController.setDriftWaveform(Waveform.SINE)
        lineLfoController.setDriftRateHz(0f)
        lineLfoController.setDriftDepth(0f)
        lineLfoController.setRotateEnabled(false)
        lineLfoController.setRotateWaveform(Waveform.SINE)
        lineLfoController.setRotateRateHz(0f)
        lineLfoController.setRotateDepth(0f)
        publishLfo()
        // Device-motion defaults are taken from the default ControlsState, so they match the
        // values stored in _controls above.
        deviceMotionConfig.setJiggleEnabled(defaults.jiggleEnabled)
        deviceMotionConfig.setJiggleGain(defaults.jiggleSensitivity)
        deviceMotionConfig.setTiltMoveEnabled(defaults.tiltMoveEnabled)
        deviceMotionConfig.setMoveGain(defaults.moveSensitivity)
        deviceMotionConfig.setDeviceMotionEnabled(defaults.deviceMotionEnabled)
        // The origin line is sent last and uses DEFAULT_ORIGIN_LINE from the companion.
        controller.submit(ScanCommand.SetOriginLine(DEFAULT_ORIGIN_LINE))
    }

    fun onCompletionPolicySelected(policy: CompletionPolicy) {
        // Structural, so it is locked during a scan; re-selecting the current policy sends
        // nothing.
        if (structuralLocked) return
        if (policy == _controls.value.completionPolicy) return
        _controls.update { it.copy(completionPolicy = policy) }
        controller.submit(ScanCommand.SetCompletionPolicy(policy))
    }

    /** Step to the next time mode. Continuous keeps the stored completion policy and clears
     *  the slit shape; the other modes map to a completion policy. */
    fun onTimeModeCycleClicked() {
        // Time mode is not stored; it is derived from the continuous flag and the completion
        // policy, and the next step depends on whether the current scan mode allows continuous.
        if (structuralLocked) return
        val c = _controls.value
        val current = currentTimeMode(c.continuous, c.completionPolicy)
        val next = nextTimeMode(current, continuousAvailable(c.scanMode))
        if (next == current) return
        val targetContinuous = next == TimeMode.CONTINUOUS
        // Computed even when the next mode is continuous, but used only when it isn't. The stored
        // policy is kept under continuous, so leaving continuous later still has a policy.
        val targetPolicy = next.toCompletionPolicy()
        val clearShape = targetContinuous && c.slitShape != null
        _controls.update {
            it.copy(
                continuous = targetContinuous,
                completionPolicy = if (targetContinuous) it.completionPolicy else targetPolicy,
                slitShape = if (clearShape) null else it.slitShape,
            )
        }
        // Each command is sent only if its value actually changes. Moving into continuous sends
        // SetContinuous(true) and maybe a shape clear, but no policy command.
        if (!targetContinuous && targetPolicy != c.completionPolicy) {
            controller.submit(ScanCommand.SetCompletionPolicy(targetPolicy))
        }
        if (targetContinuous != c.continuous) controller.submit(ScanCommand.SetContinuous(targetContinuous))
        if (clearShape) controller.submit(ScanCommand.SetSlitShapeKind(null))
    }

    /**
     * Structural, so it is locked during a scan; re-selecting the current mode sends nothing.
     */
    fun onRotationContinuitySelected(mode: RotationContinuity) {
        if (structuralLocked) return
        if (mode == _controls.value.rotationContinuity) return
        _controls.update { it.copy(rotationContinuity = mode) }
        controller.submit(ScanCommand.SetRotationContinuity(mode))
    }

    fun onBackgroundLockToggled() {
        // Flips the stored flag through setBackgroundLock, which informs the sink.
        setBackgroundLock(!_backgroundLock.value)
    }

    fun setBackgroundLock(locked: Boolean) {
        // Repeats are ignored, so the sink hears only real changes.
        if (locked == _backgroundLock.value) return
        _backgroundLock.value = locked
        backgroundLockSink.setBackgroundLock(locked)
    }

    fun onOverlayOpacityChanged(alpha: Float) {
        // Clamped to 0–1 and deduplicated after clamping. Example: 1.4 and 1.2 both become 1.0,
        // and only the first is sent.
        val clamped = alpha.coerceIn(0f, 1f)
        if (clamped == _overlayOpacity.value) return
        _overlayOpacity.value = clamped
        overlaySink.setOverlayOpacity(clamped)
    }

    fun setLiveSwapEnabled(enabled: Boolean) {
        // Repeats are ignored, so liveSwapSink hears only real changes.
        if (enabled == _liveSwap.value) return
        _liveSwap.value = enabled
        liveSwapSink.setLiveSwapEnabled(enabled)
    }

    fun onMeltDirectionSelected(direction: SlitDirection) {
        // Each melt knob stores its value and then sends the full triple through pushMeltConfig.
        if (direction == _meltDirection.value) return
        _meltDirection.value = direction
        pushMeltConfig()
    }

    fun onMeltIntensityChanged(intensity: Float) {
        // Intensity is kept between 0 and 2.
        val clamped = intensity.coerceIn(0f, MeltGradient.MAX_OFFSET_PER_SLICE)
        if (clamped == _meltIntensity.value) return
        _meltIntensity.value = clamped
        pushMeltConfig()
    }

    fun onMeltSliceSizeChanged(sliceSize: Float) {
        // Only a floor of 1/960 applies and there is no upper bound; for example, 0 becomes 1/960.
        val clamped = sliceSize.coerceAtLeast(MeltGradient.MIN_SLICE_SIZE)
        if (clamped == _meltSliceSize.value) return
        _meltSliceSize.value = clamped
        pushMeltConfig()
    }

    private fun pushMeltConfig() {
        // Always sends all three current values, so a change to one knob resends the other two as
        // they are.
        liveSwapSink.setMeltConfig(_meltDirection.value, _meltSliceSize.value, _meltIntensity.value)
    }

    /**
     * Sent straight through to the sink; nothing is stored here.
     */
    fun onMeltWave(origin: Vec2, nowNanos: Long, speedPerSec: Float) {
        liveSwapSink.meltSpawnWave(origin, nowNanos, speedPerSec)
    }

    /**
     * Focus, clear and aim are forwarded without local state, so they are not reset by
     * resetAllToDefaults.
     */
    fun onMeltFocus(position: Vec2) {
        liveSwapSink.meltSetFocus(position)
    }

    fun onMeltFocusCleared() {
        liveSwapSink.meltClearFocus()
    }

    fun onMeltAim(direction: Vec2) {
        liveSwapSink.meltSetAim(direction)
    }

    /** Cycle through the scan modes and the melt mode. */
    fun onModeCycleClicked() {
        // The current step comes from the scan mode together with the live-swap flag.
        when (val next = nextModeStep(currentModeStep(_controls.value.scanMode, _liveSwap.value))) {
            is ModeCycleStep.Scan -> {
                // Live swap is turned off before the scan mode is selected. onScanModeSelected can
                // still refuse the mode during a scan or when it equals the current one; in that
                // case only live swap changes.
                setLiveSwapEnabled(false)
                onScanModeSelected(next.mode)
            }
            // Entering Melt leaves the scan mode untouched, so leaving Melt goes on from that
            // mode.
            ModeCycleStep.Melt -> setLiveSwapEnabled(true)
        }
    }

    fun onCanvasResolutionSelected(res: CanvasResolution) {
        // Structural, so it is locked during a scan; the resolution goes to canvasRes, not the
        // controller.
        if (structuralLocked) return
        if (res == _controls.value.canvasResolution) return
        _controls.update { it.copy(canvasResolution = res) }
        canvasRes.setCanvasResolution(res)
    }

    /** Apply a preset to the panel and the engine. Ignored while a scan is active; a DONE
     *  scan is reset first. An unseen built-in scene hint is shown once. */
    fun applyPreset(p: Preset) {
        // A running or paused scan is left untouched. A finished one is reset first, any save or
        // sound export still pending from it is invalidated and its playback is stopped.
        if (scanActive) return
        if (controller.snapshots.value.status == ScanStatus.DONE) {
            saveGeneration++
            _saveState.value = SaveState.Idle
            clearSoundExport()
            sonificationPlayer.stop()
            controller.submit(ScanCommand.Reset)
        }
        // The preset is laid over the current controls, so fields the preset doesn't hold keep
        // their values, which is how the camera choice survives.
        _controls.value = p.toControlsState(_controls.value)
        // The shape is checked against the preset's own mode and continuous flag. A shape that
        // can't apply is removed locally and sent as null, while the rest of the preset still
        // applies.
        val shapeOk = shapeAvailable(p.scanMode, p.continuous)
        val effectiveShape = if (shapeOk) p.slitShape else null
        if (!shapeOk && p.slitShape != null) {
            _controls.update { it.copy(slitShape = null) }
        }
        controller.submit(ScanCommand.SetScanMode(p.scanMode))
        controller.submit(ScanCommand.SetContinuous(p.continuous))
        controller.submit(ScanCommand.SetSourceMode(p.sourceMode))
        // Runs after _controls holds the preset, so the speed list matches the preset's mode and
        // speeds.
        submitSpeeds()
        controller.submit(ScanCommand.SetSlitWidth(p.slitWidth))
        controller.submit(ScanCommand.SetSlitSoftness(p.slitSoftness))
        controller.submit(ScanCommand.SetCompositeMode(p.compositeMode))
        controller.submit(ScanCommand.SetOpacity(p.opacity))
        controller.submit(ScanCommand.SetCompletionPolicy(p.completionPolicy))
        controller.submit(ScanCommand.SetRotationContinuity(p.rotationContinuity))
        controller.submit(ScanCommand.SetSmoothing(p.smoothing))
        controller.submit(ScanCommand.SetSlitShapeKind(effectiveShape))
        controller.submit(ScanCommand.SetShapeDepth(p.shapeDepth))
        controller.submit(ScanCommand.SetShapeSpatialFreq(p.shapeSpatialFreq))
        controller.submit(ScanCommand.SetWaveSpeed(p.waveSpeed))
        controller.submit(ScanCommand.SetShapeEnvFalloff(p.envFalloff))
        controller.submit(ScanCommand.SetMirrored(p.mirrored))
        controller.submit(ScanCommand.SetBreatheRate(p.breatheRate))
        controller.submit(ScanCommand.SetMotionSmoothing(p.motionSmoothing))
        controller.submit(ScanCommand.SetOriginLine(p.originLine))
        canvasRes.setCanvasResolution(p.canvasResolution)
        deviceMotionConfig.setJiggleEnabled(p.jiggleEnabled)
        deviceMotionConfig.setJiggleGain(p.jiggleSensitivity)
        deviceMotionConfig.setTiltMoveEnabled(p.tiltMoveEnabled)
        deviceMotionConfig.setMoveGain(p.moveSensitivity)
        deviceMotionConfig.setDeviceMotionEnabled(p.deviceMotionEnabled)
        // The LFO config is taken from the preset-derived controls and then published, so the LINE
        // panel shows the preset's LFO.
        lineLfoController.set(_controls.value.toLineLfoConfig())
        publishLfo()
        _soundSettings.update { p.applySoundTo(it) }
        // Later stills write this name into their metadata.
        currentPresetName = p.name
        // A hint shows only for a built-in preset with a non-empty hint that has not been marked
        // seen. noticeHintId links this notice to the preset, so dismissing it marks that id seen.
        if (p.builtIn && p.sceneHint.isNotEmpty() &&
            p.id !in presetStore.catalog.value.seenBuiltins
        ) {
            noticeHintId = p.id
            _presetNotice.value = p.sceneHint
        }
    }

    fun saveCurrentAsPreset(name: String) {
        // The name is trimmed, and a blank one becomes "Untitled"; for example, "  " is saved as
        // "Untitled".
        val trimmed = name.trim().ifEmpty { "Untitled" }
        // User presets get the id "user." plus a random UUID, builtIn false and an empty scene
        // hint. The LFO config is merged into the controls, and the origin line comes from the
        // engine snapshot, not local state.
        val preset = presetFromControls(
            "user." + UUID.randomUUID(),
            trimmed,
            false,
            "",
            _controls.value.withLineLfo(lineLfoController.config),
            controller.snapshots.value.line,
            _soundSettings.value,
        )
        currentPresetName = trimmed
        // currentPresetName is set at once, even though the write happens later on ioDispatcher.
        viewModelScope.launch(ioDispatcher) { presetStore.saveCurrent(preset) }
    }

    fun renamePreset(id: String, newName: String) {
        viewModelScope.launch(ioDispatcher) {
            // Same blank-name rule as saving.
            presetStore.rename(id, newName.trim().ifEmpty { "Untitled" })
        }
    }

    fun deletePreset(id: String) {
        // Delete, duplicate and move all run on ioDispatcher, with no result reported back.
        viewModelScope.launch(ioDispatcher) { presetStore.delete(id) }
    }

    fun duplicatePreset(id: String) {
        viewModelScope.launch(ioDispatcher) { presetStore.duplicate(id) }
    }

    fun movePreset(id: String, delta: Int) {
        viewModelScope.launch(ioDispatcher) { presetStore.move(id, delta) }
    }

    fun importPresetJson(text: String) {
        viewModelScope.launch(ioDispatcher) {
            // Only import reports failure; the notice is posted on mainDispatcher because it
            // changes UI state.
            val result = presetStore.importJson(text)
            if (result.isFailure) {
                withContext(mainDispatcher) { notePresetIoError("Couldn't import preset") }
            }
        }
    }

    fun notePresetIoError(message: String) {
        // Clears the hint link, so dismissing an error never marks a hint as seen.
        noticeHintId = null
        _presetNotice.value = message
    }

    /** Dismiss the notice; a dismissed scene hint is marked seen. */
    fun onPresetNoticeDismissed() {
        // The id is read and cleared before the notice is cleared, so only the hint that was on
        // screen is marked seen.
        val hintId = noticeHintId
        noticeHintId = null
        _presetNotice.value = null
        if (hintId != null) {
            viewModelScope.launch(ioDispatcher) { presetStore.markSeen(hintId) }
        }
    }

    /** Send the front speeds in the shape the current scan mode expects. */
    private fun submitSpeeds() {
        val c = _controls.value
        // The when is an expression over ScanMode, so every mode must have a case or the code
        // won't compile. CLASSIC and DUAL_SIDED send [speedA]; OUTWARD and INWARD send [speedA,
        // speedB].
        val speeds = when (c.scanMode) {
            ScanMode.CLASSIC, ScanMode.DUAL_SIDED -> listOf(c.speedA)
            ScanMode.OUTWARD, ScanMode.INWARD -> listOf(c.speedA, c.speedB)
        }
        controller.submit(ScanCommand.SetFrontSpeeds(speeds))
    }

    fun onSaveClicked(format: StillFormat) {
        val snap = controller.snapshots.value
        // Nothing is saved while IDLE, and a second save is refused while one is in progress.
        if (snap.status == ScanStatus.IDLE) return
        if (_saveState.value == SaveState.Saving) return
        _saveState.value = SaveState.Saving
        // The generation is taken after Saving is set. A reset bumps it again, so this request's
        // result is then dropped.
        saveGeneration++
        val gen = saveGeneration
        // The elapsed time is turned into seconds: for example, 12_500_000_000 ns becomes 12.5.
        // The metadata is fixed at the moment of the click, before the capture.
        val meta = StillMetadata(
            "Timefield", appVersion, snap.scanMode.name, snap.sourceMode.name,
            snap.elapsedNanos / 1e9, 0, 0, currentPresetName,
        )
        capture.requestCapture { canvas ->
            if (canvas == null) {
                // When no canvas is available, "Nothing to save" is shown on mainDispatcher,
                // unless a newer save or a reset has taken over.
                viewModelScope.launch(mainDispatcher) { SaveFailureReporter(gen, this@ScanViewModel).run() }
                return@requestCapture
            }
            viewModelScope.launch(ioDispatcher) {
                // The write runs on ioDispatcher. Its result is published on mainDispatcher only
                // if the generation still matches.
                val next = stillWriter.write(canvas, format, meta)
                    .fold({ SaveState.Saved(it) }, { SaveState.Failed(it.message ?: "Save failed") })
                withContext(mainDispatcher) { SaveResultReporter(gen, this@ScanViewModel, next).run() }
            }
        }
    }

    fun onSaveDismissed() {
        _saveState.value = SaveState.Idle
    }

    /** Switch between video and audio-only recording; only while not recording. */
    fun onRecordModeToggle() {
        // The mode can't change during a recording, so a recording is always stopped by the same
        // toggle that started it.
        if (recording.state.value !is RecState.Inactive) return
        _recordMode.value =
            if (_recordMode.value == RecordMode.VIDEO) RecordMode.AUDIO_ONLY else RecordMode.VIDEO
    }

    fun onRecordClicked() {
        if (_recordMode.value == RecordMode.AUDIO_ONLY) {
            recording.toggleAudioOnly()
        } else {
            recording.toggle()
        }
    }

    fun onSwitchCamera() {
        // Blocked during a scan. Playback is stopped before the flip, because playback works from
        // a capture of the canvas.
        if (scanActive) return
        sonificationPlayer.stop()
        _controls.update { it.copy(frontCamera = !it.frontCamera) }
    }

    /** New EV range from the camera; the EV index is reset to 0. */
    fun onEvInfoChanged(info: EvInfo?) {
        // A new EV range always resets the index to 0; info may be null.
        _controls.update { it.copy(evIndex = 0, evInfo = info) }
    }

    fun onEvChanged(index: Int) {
        // Ignored when no EV info is known or when EV is reported unsupported; otherwise the index
        // goes through EvInfo.clamp.
        val info = _controls.value.evInfo ?: return
        if (!info.supported) return
        _controls.update { it.copy(evIndex = info.clamp(index)) }
    }

    /** Start the live take when live sonify is on and the scan is RUNNING; stop it otherwise. */
    internal fun syncLiveSonify(status: ScanStatus, freshTake: Boolean) {
        // liveTakeActive keeps start and stop calls balanced: startLive runs only on the move into
        // the running state and stopLive only on the move out.
        val shouldRun = _liveSonifyOn.value && status == ScanStatus.RUNNING
        if (shouldRun && !liveTakeActive) {
            // The tape is reset only for a fresh take, so a pause and resume keeps adding to the
            // same tape.
            if (freshTake) liveSonify.resetTape()
            liveSonify.startLive(_soundSettings.value)
            liveTakeActive = true
        } else if (!shouldRun && liveTakeActive) {
            liveSonify.stopLive()
            liveTakeActive = false
        }
    }

    fun onLiveSonifyToggled() {
        // Refused after a bind failure until onLiveAnalysisAvailable clears the flag.
        if (_liveSonifyUnavailable.value) return
        _liveSonifyOn.value = !_liveSonifyOn.value
        recording.setSonifyRecording(_liveSonifyOn.value)
        // freshTake is true, so switching on during a running scan starts a new tape. Switching
        // off stops the active take.
        syncLiveSonify(controller.snapshots.value.status, true)
    }

    fun onLiveAnalysisAvailable() {
        // Only lifts the block; live sonify stays off until the user toggles it on again.
        _liveSonifyUnavailable.value = false
    }

    fun onPlaySourceSelected(source: PlaySource) {
        _playSource.value = source
    }

    fun onLiveSonifyBindFailed() {
        // Forces everything off: the flag, the recording's sonify flag and the take. stopLive is
        // called even when no take is running.
        _liveSonifyUnavailable.value = true
        _liveSonifyOn.value = false
        recording.setSonifyRecording(false)
        liveSonify.stopLive()
        liveTakeActive = false
    }

    fun onRecordingAvailabilityChanged(unavailable: Boolean) {
        _recordingUnavailable.value = unavailable
    }

    // Sound-panel controls: each edit is re-clamped for the UI.
    fun onPitchRangeChanged(lowHz: Float, highHz: Float) {
        // Every edit is a single atomic update on the settings flow, and clampedForUi sets the
        // limits. A running live take gets the stored value through the init collector.
        _soundSettings.update { it.copy(pitchLowHz = lowHz, pitchHighHz = highHz).clampedForUi() }
    }

    fun onScaleSelected(scale: SoundScale) {
        _soundSettings.update { it.copy(scale = scale).clampedForUi() }
    }

    fun onRootSemitoneChanged(semitone: Int) {
        _soundSettings.update { it.copy(rootSemitone = semitone).clampedForUi() }
    }

    fun onGammaChanged(gamma: Float) {
        _soundSettings.update { it.copy(gamma = gamma).clampedForUi() }
    }

    fun onGateChanged(gate: Float) {
        _soundSettings.update { it.copy(gate = gate).clampedForUi() }
    }

    fun onColumnsPerSecondChanged(cps: Float) {
        _soundSettings.update { it.copy(columnsPerSecond = cps).clampedForUi() }
    }

    fun onLockToScanDurationToggled() {
        // Toggles read the current value inside update, so two quick taps flip the value twice
        // instead of losing one.
        _soundSettings.update { it.copy(lockToScanDuration = !it.lockToScanDuration).clampedForUi() }
    }

    fun onStereoWidthChanged(width: Float) {
        _soundSettings.update { it.copy(stereoWidth = width).clampedForUi() }
    }

    fun onRotateScore90Toggled() {
        _soundSettings.update { it.copy(rotateScore90 = !it.rotateScore90).clampedForUi() }
    }

    fun onTemporalPlaybackToggled() {
        _soundSettings.update { it.copy(temporalPlayback = !it.temporalPlayback).clampedForUi() }
    }

    fun onReversePitchAxisToggled() {
        _soundSettings.update { it.copy(reversePitchAxis = !it.reversePitchAxis).clampedForUi() }
    }

    fun onTransposeSemitonesChanged(semitones: Float) {
        _soundSettings.update { it.copy(transposeSemitones = semitones).clampedForUi() }
    }

    fun onDelayEnabledToggled() {
        _soundSettings.update { it.copy(delayEnabled = !it.delayEnabled).clampedForUi() }
    }

    fun onDelayTimeMsChanged(ms: Float) {
        _soundSettings.update { it.copy(delayTimeMs = ms).clampedForUi() }
    }

    fun onDelayFeedbackChanged(feedback: Float) {
        _soundSettings.update { it.copy(delayFeedback = feedback).clampedForUi() }
    }

    fun onDelayMixChanged(mix: Float) {
        _soundSettings.update { it.copy(delayMix = mix).clampedForUi() }
    }

    fun onReverbEnabledToggled() {
        _soundSettings.update { it.copy(reverbEnabled = !it.reverbEnabled).clampedForUi() }
    }

    fun onReverbRoomSizeChanged(roomSize: Float) {
        _soundSettings.update { it.copy(reverbRoomSize = roomSize).clampedForUi() }
    }

    fun onReverbDampingChanged(damping: Float) {
        _soundSettings.update { it.copy(reverbDamping = damping).clampedForUi() }
    }

    fun onReverbMixChanged(mix: Float) {
        _soundSettings.update { it.copy(reverbMix = mix).clampedForUi() }
    }

    fun onSmoothingMsChanged(ms: Float) {
        _soundSettings.update { it.copy(smoothingMs = ms).clampedForUi() }
    }

    fun onAttackMsChanged(ms: Float) {
        _soundSettings.update { it.copy(attackMs = ms).clampedForUi() }
    }

    fun onReleaseMsChanged(ms: Float) {
        _soundSettings.update { it.copy(releaseMs = ms).clampedForUi() }
    }

    fun onToneChanged(tone: Float) {
        _soundSettings.update { it.copy(tone = tone).clampedForUi() }
    }

    fun onMaxVoicesChanged(voices: Int) {
        // The voice count passes through clampedForUi like the float settings.
        _soundSettings.update { it.copy(maxVoices = voices).clampedForUi() }
    }

    fun onVoiceStickinessChanged(stickiness: Float) {
        _soundSettings.update { it.copy(voiceStickiness = stickiness).clampedForUi() }
    }

    fun onGlideMsChanged(ms: Float) {
        _soundSettings.update { it.copy(glideMs = ms).clampedForUi() }
    }

    fun onArpEnabledToggled() {
        _soundSettings.update { it.copy(arpEnabled = !it.arpEnabled).clampedForUi() }
    }

    fun onBpmChanged(bpm: Float) {
        _soundSettings.update { it.copy(bpm = bpm).clampedForUi() }
    }

    fun onArpDivisionSelected(division: ArpDivision) {
        _soundSettings.update { it.copy(arpDivision = division).clampedForUi() }
    }

    fun onArpModeSelected(mode: ArpMode) {
        _soundSettings.update { it.copy(arpMode = mode).clampedForUi() }
    }

    fun onGateLengthChanged(gateLength: Float) {
        _soundSettings.update { it.copy(gateLength = gateLength).clampedForUi() }
    }

    /**
     * Taken from the player as is; onStopSoundClicked and resets move it through
     * sonificationPlayer.stop.
     */
    val soundPlaybackState: StateFlow<PlaybackState>
        get() = sonificationPlayer.state

    /** Play the tape (if selected and present) or sonify a fresh capture of the canvas. */
    fun onPlaySoundClicked() {
        val snap = controller.snapshots.value
        // The same canPlaySound check on the mapped UI state guards both Play and Export.
        if (!canPlaySound(snap.toUiState())) return
        val settings = _soundSettings.value
        if (_playSource.value == PlaySource.TAPE) {
            // For TAPE the method returns whether or not a tape exists, so it never also plays the
            // canvas.
            if (liveSonify.hasTape()) liveSonify.playTape(settings)
            return
        }
        // Settings and duration are fixed before the capture, so edits made while waiting for the
        // canvas don't change this playback; for example, 30_000_000_000 ns becomes 30.0 seconds.
        val durationSeconds = (snap.elapsedNanos / 1e9).toFloat()
        capture.requestCapture { canvas ->
            if (canvas == null) return@requestCapture
            // Line, mode and continuous come from the snapshot taken at the click, not from when
            // the capture returns.
            sonificationPlayer.play(canvas, snap.line, snap.scanMode, snap.continuous, settings, durationSeconds)
        }
    }

    fun onStopSoundClicked() {
        sonificationPlayer.stop()
    }

    fun onExportWavClicked() {
        val snap = controller.snapshots.value
        if (!canPlaySound(snap.toUiState())) return
        // A second export is refused while one is running.
        if (_soundExportState.value == SoundExportState.Exporting) return
        _soundExportState.value = SoundExportState.Exporting
        exportGeneration++
        val gen = exportGeneration
        val settings = _soundSettings.value
        val durationSeconds = (snap.elapsedNanos / 1e9).toFloat()
        // Every input to the render is copied out of the snapshot before the capture, so the audio
        // matches the moment of the click.
        val line = snap.line
        val scanMode = snap.scanMode
        val continuous = snap.continuous
        capture.requestCapture { canvas ->
            if (canvas == null) {
                viewModelScope.launch(mainDispatcher) { NothingToExportReporter(gen, this@ScanViewModel).run() }
                return@requestCapture
            }
            viewModelScope.launch(ioDispatcher) {
                // Render and write both run on ioDispatcher, and the result is published on
                // mainDispatcher only if the generation still matches.
                WavExportTask(this@ScanViewModel, canvas, line, scanMode, continuous, settings, durationSeconds, gen).run()
            }
        }
    }

    fun onSoundExportDismissed() {
        // Only returns the UI to Idle; the generation is not changed.
        _soundExportState.value = SoundExportState.Idle
    }

    private fun clearSoundExport() {
        // Any export still running is invalidated before its state is cleared.
        exportGeneration++
        _soundExportState.value = SoundExportState.Idle
    }

    override fun onCleared() {
        // The player is released when the ViewModel is cleared; viewModelScope work is cancelled
        // by the base class.
        sonificationPlayer.release()
        super.onCleared()
    }
}
