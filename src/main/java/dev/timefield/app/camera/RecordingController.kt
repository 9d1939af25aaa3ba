package dev.timefield.app.camera

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import dev.timefield.app.audio.SynthPcmCaptureBus
import dev.timefield.app.capture.AudioOnlyWriter
import dev.timefield.app.capture.RecordedVideoWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide recording controller that records the timefield preview to an MP4 in
 * `Movies/Timefield/`, or an audio-only take to an M4A. The shutter toggles
 * between recording and stopped.
 *
 * Two video capture paths, chosen per recording by the sonification preference:
 * - **Sonification OFF** (default): the CameraX MediaStore path — one
 *   muxed MediaStore resource (video+mic).
 * - **Sonification ON** ([setSonifyRecording]): the synth is captured into an
 *   open-ended span tracking the live clock ([SynthPcmCaptureBus]) while the video
 *   is captured silently to a temp cache file by CameraX; on stop the silent
 *   video is remuxed with the synth track into one MP4 (post-mux).
 * The preference is read at recording start in both paths (capture-time gate).
 */
class RecordingController(
    private val context: Context,
    private val recorder: Recorder,
    private val captureBus: SynthPcmCaptureBus,
) : RecordingHost {

    /**
     * CameraX delivers VideoRecordEvents here on the main thread, the same thread as the audio
     * ticker.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    private val _state = MutableStateFlow<RecState>(RecState.Inactive)
    override val state: StateFlow<RecState> = _state.asStateFlow()

    /**
     * Non-null from a successful start until its Finalize event.
     */
    private var active: Recording? = null
    /** Snapshot of the preference at this recording's start (capture-time sampled). */
    private var activeSynthPath: Boolean = false
    /** Silent-video temp file for the synth path; muxed post-stop. */
    private var activeTempVideo: File? = null

    // --- Audio-only path (sibling of the video pipeline, owns its own files)
    private var activeAudioOnly: Boolean = false
    /**
     * Tells the next START_RECORDING effect which path to start; it is ignored on stop.
     */
    private var pendingAudioOnly: Boolean = false
    /** Snapshot of the sonification preference for THIS audio-only take. */
    private var activeAudioSynth: Boolean = false
    /** Live mic capture; non-null only for a mic audio-only take. */
    private var activeMic: MicPcmRecorder? = null
    /** Sonification preference; sampled at the start of each take. */
    @Volatile private var sonifyRecording: Boolean = false
    override fun setSonifyRecording(on: Boolean) { sonifyRecording = on }

    /** Writers that publish finished takes to MediaStore. */
    private val videoWriter = RecordedVideoWriter(context)
    private val audioWriter = AudioOnlyWriter(context)
    /** Single worker for post-stop muxing and writing (single thread = in order). */
    private val muxExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun toggle() {
        // The flag only picks the start path; stop follows activeAudioOnly, so either shutter
        // stops whichever take is running.
        pendingAudioOnly = false
        dispatch(if (_state.value is RecState.Inactive) RecEvent.StartRequested else RecEvent.StopRequested)
    }

    override fun toggleAudioOnly() {
        // Set before dispatch so START_RECORDING starts an audio-only take instead of video.
        pendingAudioOnly = true
        dispatch(if (_state.value is RecState.Inactive) RecEvent.StartRequested else RecEvent.StopRequested)
    }

    private val audioTicker = object : Runnable {
        override fun run() {
            // Stops re-posting once the take has ended.
            if (!activeAudioOnly) return
            dispatch(RecEvent.StatusUpdate(SystemClock.elapsedRealtimeNanos() - audioStartNanos))
            mainHandler.postDelayed(this, 250L)
        }
    }

    /** Monotonic time (elapsedRealtimeNanos()) at audio-only start. */
    private var audioStartNanos: Long = 0L

    private fun dispatch(event: RecEvent) {
        // The state is stored before the effect runs, so a start failure can re-enter dispatch
        // with Finalized and return to Inactive.
        val (next, effect) = RecordingStateMachine.transition(_state.value, event)
        _state.value = next
        when (effect) {
            RecEffect.START_RECORDING ->
                if (pendingAudioOnly) startAudioOnly() else startRecording()
            RecEffect.STOP_RECORDING ->
                if (activeAudioOnly) stopAudioOnly() else {
                    // Freeze the live clock's end exactly at the requested stop instant,
                    // then shut the CameraX session down (delivers Finalize asynchronously).
                    if (activeSynthPath) captureBus.freeze()
                    active?.stop()
                }
            RecEffect.NONE -> Unit
        }
    }

    @Suppress("MissingPermission") // gated through withAudioEnabled() below
    private fun startRecording() {
        // Snapshot the audio source at start (capture-time gate).
        activeSynthPath = sonifyRecording
        try {
            active = if (activeSynthPath) startSynthPathRecording() else startMicPathRecording()
        } catch (t: Throwable) {
            Log.e(TAG, "start() threw", t)
            active = null
            // The temp file may already exist, and a capture span may be open from an earlier
            // take.
            if (activeSynthPath) {
                captureBus.discard()
                activeTempVideo?.delete()
                activeTempVideo = null
            }
            // -1 marks a start failure that did not come from CameraX.
            dispatch(RecEvent.Finalized(hasError = true, errorCode = -1))
        }
    }

    /**
     * Mic-audio path: CameraX MediaStore, video + mic muxed automatically.
     * Only enables audio when RECORD_AUDIO is actually granted.
     */
    @Suppress("MissingPermission")
    private fun startMicPathRecording(): Recording {
        val audioGranted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        val pendingRecording = recorder.prepareRecording(context, mediaStoreOutput())
        // Without RECORD_AUDIO the recording is video-only and is not refused.
        if (audioGranted) pendingRecording.withAudioEnabled()
        return pendingRecording.start(mainExecutor, ::onVideoEvent)
    }

    /**
     * Synth-audio path: CameraX records SILENT video to a temp cache file; the
     * synth is captured into an open-ended [SynthPcmCaptureBus] span; on stop the silent video is
     * remuxed with the synth into one MediaStore MP4 (post-mux).
     */
    private fun startSynthPathRecording(): Recording {
        // The millisecond suffix keeps temp names distinct across takes.
        val temp = File(context.cacheDir, "timefield-rec-${System.currentTimeMillis()}.mp4")
        activeTempVideo = temp
        // No audio on the CameraX output — the muxer adds the synth track post-stop.
        val output = FileOutputOptions.Builder(temp).build()
        return recorder.prepareRecording(context, output).start(mainExecutor, ::onVideoEvent)
    }

    // One CameraX event handler shared by both paths. The temp-file lifecycle
    // is unique to the synth path.
    private fun onVideoEvent(e: VideoRecordEvent) {
        when (e) {
            is VideoRecordEvent.Start -> {
                // The synth span opens when CameraX reports its start, not when the shutter is
                // tapped.
                if (activeSynthPath) captureBus.begin(context.cacheDir)
                dispatch(RecEvent.Started)
            }
            is VideoRecordEvent.Status -> dispatch(RecEvent.StatusUpdate(e.recordingStats.recordedDurationNanos))
            is VideoRecordEvent.Finalize -> {
                // Snapshot these before the fields are cleared below.
                val synth = activeSynthPath
                val temp = activeTempVideo
                // Clear state BEFORE hand-off so a rapid restart isn't blocked.
                active = null
                activeTempVideo = null
                // On error the synth temp file and capture are dropped, unless CameraX still
                // finalized the video (see KEPT_VIDEO_ERRORS), which is then muxed as on a normal
                // stop; the mic path's output is left to CameraX.
                if (e.hasError()) {
                    Log.e(TAG, "Recording finalize error ${e.error}", e.cause)
                    if (synth && temp != null && e.error in KEPT_VIDEO_ERRORS) {
                        finishSynthRecording(temp)
                    } else if (synth) {
                        captureBus.discard()
                        temp?.delete()
                    }
                } else if (synth && temp != null) {
                    // Normal synth stop: mux on the worker.
                    finishSynthRecording(temp)
                } else {
                    Log.i(TAG, "Saved ${e.outputResults.outputUri}")
                }
                dispatch(RecEvent.Finalized(hasError = e.hasError(), errorCode = e.error))
            }
        }
    }

    /**
     * Ends the synth capture and muxes it with the silent video on the worker;
     * if the mux fails the silent video is imported as a fallback, so an
     * attempt is never lost. Temp files are removed either way.
     */
    private fun finishSynthRecording(temp: File) {
        // Ended on the main thread before the hand-off; null means nothing was captured, so only
        // the video is imported.
        val capture = captureBus.end()
        // The name is taken at stop time, not at start.
        val displayName = mediaStoreDisplayName()
        muxExecutor.execute {
            try {
                if (capture != null) {
                    videoWriter.writeMuxed(
                        displayName,
                        muxToFd = { dest -> VideoAudioMuxer.mux(temp, capture, dest) },
                        muxToPath = { p -> VideoAudioMuxer.mux(temp, capture, p) },
                    ).also { Log.i(TAG, "Saved $it (synth audio)") }
                } else {
                    videoWriter.importVideoOnly(displayName, temp)
                        .also { Log.w(TAG, "Saved $it (video-only: no synth captured)") }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "synth mux failed; saving video-only", t)
                // runCatching keeps a second failure from escaping the worker task.
                runCatching {
                    videoWriter.importVideoOnly(displayName, temp)
                        .also { Log.w(TAG, "Saved $it (video-only fallback)") }
                }.onFailure { Log.e(TAG, "video-only fallback also failed", it) }
            } finally {
                // Inputs are deleted after every outcome: muxed, video-only, or failed.
                temp.delete()
                capture?.pcmFile?.delete()
            }
        }
    }

    /**
     * Starts either the synth capture ([sonifyRecording]) or a live mic
     * recorder — never both.
     */
    private fun startAudioOnly() {
        // Set first so stop, the ticker and error cleanup all treat this as an audio-only take.
        activeAudioOnly = true
        try {
            activeAudioSynth = sonifyRecording
            if (activeAudioSynth) {
                // begin() reports failure by returning false; check turns that into an exception
                // for the catch below.
                check(captureBus.begin(context.cacheDir)) { "synth capture begin failed" }
            } else {
                // never both -> one capture path.
                activeMic = MicPcmRecorder().also { it.start(context) }
            }
            // Elapsed time counts from after the capture has started; the ticker reports it every
            // 250 ms.
            audioStartNanos = SystemClock.elapsedRealtimeNanos()
            mainHandler.postDelayed(audioTicker, 250L)
            dispatch(RecEvent.Started)
        } catch (t: Throwable) {
            Log.e(TAG, "audio-only start failed", t)
            // Called on both paths; on the mic path there is no synth span to discard.
            captureBus.discard()
            // Stops the mic only if it started, and deletes any partial PCM.
            activeMic?.stop()?.pcmFile?.delete()
            resetAudioOnly()
            dispatch(RecEvent.Finalized(hasError = true, errorCode = -1))
        }
    }

    private fun stopAudioOnly() {
        // Removed first so no StatusUpdate follows the stop.
        mainHandler.removeCallbacks(audioTicker)
        // For the synth take, freeze the live clock's end at the stop instant
        // before ending the capture.
        if (activeAudioSynth) captureBus.freeze()
        // Snapshot before resetAudioOnly clears it.
        val synth = activeAudioSynth
        val displayName = audioDisplayName()
        val result = if (synth) {
            captureBus.end()?.let {
                Triple(it.pcmFile, it.sampleRate, it.channelCount)
            }
        } else {
            // Stop is instant; the file write happens off-thread.
            activeMic?.stop()?.let { Triple(it.pcmFile, it.sampleRate, it.channelCount) }
        }
        // When nothing was captured, the take still finalizes without error, but no file is
        // written.
        if (result != null) {
            muxExecutor.execute {
                try {
                    audioWriter.write(displayName, result.first, result.second, result.third)
                        .also { Log.i(TAG, "Saved $it (audio-only)") }
                } catch (t: Throwable) {
                    Log.e(TAG, "audio-only write failed", t)
                } finally {
                    // Source PCM is deleted whether or not the write succeeded.
                    result.first.delete()
                }
            }
        } else {
            Log.w(TAG, "audio-only (${if (synth) "synth" else "mic"}): nothing captured; no file saved")
        }
        resetAudioOnly()
        // Dispatch AFTER clearing state, mirroring the video finalize handler.
        dispatch(RecEvent.Finalized(hasError = false, errorCode = 0))
    }

    private fun resetAudioOnly() {
        activeAudioOnly = false
        activeAudioSynth = false
        activeMic = null
    }

    /**
     * One-second resolution, so two takes in the same second get the same display name; Locale.US
     * keeps the digits ASCII.
     */
    private fun audioDisplayName(): String =
        "timefield-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.m4a"

    /**
     * MediaStore output for the mic path: CameraX muxes video and mic into one
     * MP4 under Movies/Timefield.
     */
    private fun mediaStoreOutput(): MediaStoreOutputOptions {
        val contentValues = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, mediaStoreDisplayName())
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH is only available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Timefield")
            }
        }
        return MediaStoreOutputOptions.Builder(
            context.contentResolver,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        ).setContentValues(contentValues).build()
    }

    /**
     * Uses the same second-resolution pattern as the audio name, with an .mp4 extension.
     */
    private fun mediaStoreDisplayName(): String =
        "timefield-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.mp4"

    private companion object {
        const val TAG = "TimefieldRecording"

        /** Finalize errors after which CameraX has still written the video recorded so far. */
        val KEPT_VIDEO_ERRORS = setOf(
            VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
            VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
            VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED,
            VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE,
        )
    }
}
