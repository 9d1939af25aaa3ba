package dev.timefield.app.camera.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.slits.SlitAxis
import dev.timefield.app.engine.slits.SlitControls
import dev.timefield.app.engine.slits.SlitDirection
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * On-device verification driver for the Slits export.
 *
 * This receiver runs the slit conversions in-process against a real source clip and logs
 * PASS/FAIL + output geometry + the color / inset probes to logcat under the `SlitsExportSmoke` tag.
 *
 * This is diagnostic, not product UI: it lists the app's recordings, picks the first clip whose
 * name does not contain "slits" (so exports can't chain off their own outputs), detects the crop,
 * then runs exports per the `only` extra. The passes run sequentially:
 *   1. DimensionalSwap video at the chosen [OutputSize].
 *   2. previewFrame (MIDDLE output frame only, not the whole video).
 *   3. TimeOffset video (RIGHT, at the chosen [OutputSize]).
 *   4. DimensionalSwap still at frame 0.
 *
 * `only` and `size` scope the pass so a hung export is attributable to one axis/size:
 *   - `only=dsvideo`  — DS export only, at the requested `size`.
 *   - `only=tovideo`  — TimeOffset export and the still.
 *   - `only=preview`  — previewFrame only, at the requested `size`.
 *   - `only=all`      — every pass above (default).
 * `size` → an [OutputSize] name; default FILL. `src` picks a clip by a substring of its name.
 */
class SlitsExportSmokeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val srcHint = intent.getStringExtra("src")
        val size = runCatching {
            // An unknown or wrongly cased name makes valueOf throw, and runCatching turns that
            // into FILL.
            OutputSize.valueOf(intent.getStringExtra("size") ?: "FILL")
        }.getOrDefault(OutputSize.FILL)
        val only = intent.getStringExtra("only") ?: "all"

        // Heavy, blocking work → off the main thread; the runBlocking inside blocks only this
        // worker thread.
        thread(name = "slits-export-smoke") {
            // Failures are logged here, not rethrown, so an exception ends only this worker
            // thread.
            runCatching { run(app, srcHint, size, only) }
                .onFailure { Log.e(TAG, "FAILED", it) }
        }
    }

    private fun run(context: Context, srcHint: String?, size: OutputSize, only: String) {
        val clip = RecordedClips.list(context)
            .let { clips -> if (srcHint != null) clips.find { it.displayName.contains(srcHint) } else clips.firstOrNull { !it.displayName.contains("slits") } ?: clips.firstOrNull() }
        if (clip == null) {
            Log.e(TAG, "No source clip found (srcHint=$srcHint).")
            return
        }
        Log.i(TAG, "source clip=${clip.displayName} uri=${clip.uri} size=$size only=$only")

        // Probe and log color metadata regardless of pass.
        logColorMetadata(context, clip)

        val decoder = ClipDecoder(context, clip.uri)
        // `use` closes the decoder before any export starts, so it holds no decoder during the
        // passes.
        val detectedCrop = decoder.use {
            // Detect the letterbox on frame 0 and log it.
            val frame0 = it.frameAt(0)
            val crop = ClipDecoder.detectLetterbox(frame0, it.width, it.height)
            Log.i(TAG, "decoded dims=${it.width}x${it.height} frameCount=${it.frameCount}")
            Log.i(TAG, "detectLetterbox(frame0)=$crop (all 0 == full-bleed)")
            crop
        }
        Log.i(TAG, "autoCrop will strip insets=$detectedCrop")

        val exporter = SlitsExporter(context)

        if (only == "all" || only == "dsvideo") {
            Log.i(TAG, "--- DimensionalSwap (axis X, OutputSize.$size) ---")
            val watchdog = startStallWatchdog()
            val ds = runBlocking {
                exporter.exportVideo(
                    clip.uri,
                    SlitsExportMode.DIMENSIONAL_SWAP,
                    SlitControls(axis = SlitAxis.X),
                    outputSize = size,
                    onProgress = { p -> logProgress("DS", p) },
                )
            }
            // Reached only when runBlocking returns; an interrupt within 180 s ends the watchdog
            // silently.
            watchdog.interrupt()
            logVideo("DS/$size", ds)
        }

        if (only == "all" || only == "preview") {
            Log.i(TAG, "--- previewFrame (DS, $size, MIDDLE output frame) ---")
            val preview = runBlocking {
                exporter.previewFrame(
                    clip.uri,
                    SlitsExportMode.DIMENSIONAL_SWAP,
                    SlitControls(axis = SlitAxis.X),
                    outputSize = size,
                    onProgress = { p -> logProgress("PREVIEW", p) },
                )
            }
            preview.exceptionOrNull().let { e ->
                if (e == null) {
                    val bmp = preview.getOrThrow()
                    Log.i(TAG, "preview OK bitmap=${bmp.width}x${bmp.height} config=${bmp.config}")
                    // The bitmap is only measured, so it is recycled right after logging.
                    bmp.recycle()
                } else {
                    Log.e(TAG, "preview FAILED", e)
                }
            }
        }

        // Any other `only` value, e.g. a typo, also returns here after running no passes, and
        // still logs SMOKE DONE. `tovideo` skips DS and preview but reaches here.
        if (only != "all" && only != "tovideo") {
            // dsvideo/preview pass shouldn't run the still or other offsets.
            Log.i(TAG, "SMOKE DONE")
            return
        }

        Log.i(TAG, "--- TimeOffset (direction RIGHT, OutputSize.$size) ---")
        val to = runBlocking {
            exporter.exportVideo(
                clip.uri,
                SlitsExportMode.TIME_OFFSET,
                SlitControls.forTimeOffset(SlitDirection.RIGHT),
                outputSize = size,
                onProgress = { p -> logProgress("TO", p) },
            )
        }
        logVideo("TO", to)

        Log.i(TAG, "--- DimensionalSwap still (frame 0) ---")
        val still = runBlocking {
            exporter.exportStill(
                clip.uri,
                SlitsExportMode.DIMENSIONAL_SWAP,
                SlitControls(axis = SlitAxis.X),
                outputFrameIndex = 0,
                format = StillFormat.PNG,
            )
        }
        still.exceptionOrNull().let { e ->
            if (e == null) {
                val r = still.getOrThrow()
                Log.i(TAG, "still OK ${r.displayName} ${r.outputWidth}x${r.outputHeight} uri=${r.uri}")
            } else {
                Log.e(TAG, "still FAILED", e)
            }
        }

        Log.i(TAG, "SMOKE DONE")
    }

    /**
     * Dumps the stacks of the interesting threads once if it is not interrupted within 180 s, so a
     * hung export is diagnosable from logcat. Runs on a daemon thread and exits when interrupted.
     */
    private fun startStallWatchdog(): Thread = thread(name = "stall-watchdog", isDaemon = true) {
        try {
            // A DS export still running after 180 s counts as stalled.
            Thread.sleep(180_000L)
        } catch (_: InterruptedException) {
            return@thread
        }
        Log.e(TAG, "STALL WATCHDOG: export did not progress in 180s — dumping thread stacks")
        Thread.getAllStackTraces().forEach { (t, frames) ->
            val name = t.name
            // Substring match, so any thread whose name contains "main", "export", "Codec" or
            // "Muxer" is dumped, not only the main thread.
            if (name.contains("export") || name.contains("Codec") || name.contains("Muxer") || name.contains("main") || name == "stall-watchdog") {
                val sb = StringBuilder("THREAD $name state=${t.state}\n")
                // Caps each dump at 18 frames to keep the logcat entries short.
                frames.take(18).forEach { f -> sb.appendLine("    at $f") }
                Log.e(TAG, sb.toString())
            }
        }
    }

    // ---- logging ----

    private var lastLoggedPercent = -1

    private fun logProgress(tag: String, p: Float) {
        val pct = (p * 100).toInt()
        // Buckets by tens, so at most one line per 10 %. Kotlin integer division truncates toward
        // zero, so the initial -1 falls in bucket 0 with 0–9 %: the first line appears at 10 %,
        // e.g. 0.07f → 7 → bucket 0, not logged.
        if (pct / 10 != lastLoggedPercent / 10) {
            lastLoggedPercent = pct
            Log.i(TAG, "$tag progress=$pct%")
        }
    }

    private fun logVideo(tag: String, r: Result<SlitsExporter.VideoResult>) {
        // Resets the tens bucket so the next pass's progress is logged from its own start.
        lastLoggedPercent = -1
        r.exceptionOrNull().let { e ->
            if (e == null) {
                val v = r.getOrThrow()
                Log.i(TAG, "$tag OK ${v.displayName} ${v.outputWidth}x${v.outputHeight} frames=${v.frameCount} letterbox=${v.letterbox} uri=${v.uri}")
            } else {
                Log.e(TAG, "$tag FAILED", e)
            }
        }
    }

    /** Logs the colour range/standard metadata of the source's video tracks. */
    private fun logColorMetadata(context: Context, clip: RecordedClip) {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(context, clip.uri, null)
            for (i in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(i)
                // Tracks without a MIME string are skipped rather than failing the probe.
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/")) continue
                // Absent keys map to null, since getInteger throws on a missing key; null logs as
                // "absent".
                val range = fmt.intKey(MediaFormat.KEY_COLOR_RANGE)
                val std = fmt.intKey(MediaFormat.KEY_COLOR_STANDARD)
                Log.i(
                    TAG,
                    "track $i mime=$mime colorRange=${range.rangeName()} colorStandard=${std.stdName()} " +
                        "(absent -> decoder defaults to limited BT.601)",
                )
            }
        } catch (t: Throwable) {
            // Catches everything so a metadata probe failure never stops the export passes.
            Log.w(TAG, "color-metadata probe failed", t)
        } finally {
            // Released on every path, including when setDataSource throws.
            ex.release()
        }
    }

    private fun MediaFormat.intKey(key: String): Int? =
        if (containsKey(key)) getInteger(key) else null

    private fun Int?.rangeName(): String = when (this) {
        null -> "absent"
        MediaFormat.COLOR_RANGE_FULL -> "FULL"
        MediaFormat.COLOR_RANGE_LIMITED -> "LIMITED"
        else -> "raw($this)"
    }

    private fun Int?.stdName(): String = when (this) {
        null -> "absent"
        MediaFormat.COLOR_STANDARD_BT601_NTSC -> "BT601_NTSC"
        MediaFormat.COLOR_STANDARD_BT601_PAL -> "BT601_PAL"
        MediaFormat.COLOR_STANDARD_BT709 -> "BT709"
        else -> "raw($this)"
    }

    private companion object {
        const val TAG = "SlitsExportSmoke"
    }
}
