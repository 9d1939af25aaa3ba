/*
 * Runs a recorded clip through a Slits scanner and publishes the result as an MP4 video or a
 * single still image, or returns a preview bitmap. Each public export clears the shared `canceled`
 * flag and optionally detects letterbox insets from the first frame. It then opens a cropped
 * decoder wrapped in a cancel-checking provider and builds and sets up the scanner from
 * `SlitsExportPlan`. Video export streams every output frame through `FrameScaler` into the
 * encoder and muxer. Still and preview exports stop the scan at one frame and render it into a
 * scaled bitmap. Publishing takes the MediaStore pending-row path from API 29 (Q) and a direct
 * public-directory file plus MediaStore registration below it, and every result comes back wrapped
 * in a `Result`.
 */
package dev.timefield.app.camera.offline

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import dev.timefield.app.capture.StillFormat
import dev.timefield.app.engine.slits.BatchPlan
import dev.timefield.app.engine.slits.FrameProvider
import dev.timefield.app.engine.slits.SlitControls
import dev.timefield.app.engine.slits.Slitscanner

import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline export for the Time Slit-Scan tool — runs a recorded clip through the Slits engine
 * ([SlitsExportPlan]) and writes a video or still of the result to the public gallery via
 * MediaStore (Movies/ & Pictures/Timefield).
 *
 * Black bars ([CropInsets]) are detected from the clip's first frame when auto-crop is on.
 */
class SlitsExporter(
    private val context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val memReservedBytes: Long = BatchPlan.scaledReservedBytes(Runtime.getRuntime().maxMemory()),
) {
    /** A completed still, already published to the gallery. */
    data class StillResult(
        val uri: Uri,
        val displayName: String,
        val outputWidth: Int,
        val outputHeight: Int,
        val letterbox: CropInsets,
    )

    /** A completed video, already published to the gallery. */
    data class VideoResult(
        val uri: Uri,
        val displayName: String,
        val outputWidth: Int,
        val outputHeight: Int,
        val frameCount: Int,
        val letterbox: CropInsets,
    )

    /**
     * Volatile because `cancel()` is called from another thread while an export runs on
     * `Dispatchers.Default`. It is checked between frames by both the provider wrapper and the
     * scan callbacks. Each export clears it on entry, so a `cancel()` issued before an export
     * starts has no effect on that export.
     */
    @Volatile private var canceled = false
    fun cancel() {
        canceled = true
    }

    /**
     * Export the scan as a video: every output frame is scaled, encoded and muxed as MP4 into
     * the public Movies gallery.
     *
     * @param fps frame rate of the encoded video.
     */
    suspend fun exportVideo(
        clip: Uri,
        mode: SlitsExportMode,
        controls: SlitControls,
        fps: Int = 30,
        outputSize: OutputSize = OutputSize.FILL,
        autoCrop: Boolean = true,
        onProgress: (Float) -> Unit = {},
    ): Result<VideoResult> =
        withContext(Dispatchers.Default) {
            // Cleared first so a cancel left over from an earlier export does not abort this one.
            canceled = false
            // Every throw, including the `CancellationException` raised on cancel, becomes a
            // failed `Result`. `onFailure` only skips logging for cancellation; it does not
            // rethrow.
            runCatching {
                    // Detection uses its own short-lived uncropped decoder, so this clip is opened
                    // twice when auto-crop is on.
                    val crop = if (autoCrop) detectInsets(clip) else CropInsets.NONE
                    openDecoder(clip, crop).use { decoder ->
                        val provider = cancelable(decoder)
                        // The scanner pulls frames through the cancel-checking wrapper rather than
                        // the raw decoder, so `cancel()` takes effect at the next `frameAt`.
                        val scanner = SlitsExportPlan.scannerFor(mode, provider, controls, memReservedBytes = memReservedBytes)
                        // `outputFrames`, `outputWidth` and `outputHeight` are read only after
                        // `setup()` has run.
                        scanner.setup()
                        val outFrames = scanner.outputFrames
                        require(outFrames > 0) { "clip produced no output frames" }
                        // Frames below the encoder minimum must fail here with guidance, not
                        // deep inside the codec setup.
                        val spec = OutputSizing.compute(outputSize, scanner.outputWidth, scanner.outputHeight, decoder.width, decoder.height)
                        requireEncodableSize(spec.frameWidth, spec.frameHeight)
                        val name = outputName(mode, "mp4")
                        // Bit rate is width*height*fps/5, clamped to 2–20 Mbps. For example,
                        // 1920x1080 at 30 fps gives 12,441,600, which is kept as is. 640x480 at 30
                        // fps gives 1,843,200, which is raised to 2,000,000.
                        val bitRate = bitRateFor(spec.frameWidth, spec.frameHeight, fps)
                        // Runs the whole scan while encoding. The returned `uri` is already
                        // visible in the gallery.
                        val uri = writeVideo(name, scanner, spec, fps, bitRate, outFrames, onProgress)
                        VideoResult(uri, name, spec.frameWidth, spec.frameHeight, outFrames, crop)
                    }
                }
                .onFailure { if (it !is kotlinx.coroutines.CancellationException) Log.e(TAG, "exportVideo failed", it) }
        }

    /**
     * Export a single scanned frame as a still, chosen by output-frame index. The scan stops
     * right after that frame.
     */
    suspend fun exportStill(
        clip: Uri,
        mode: SlitsExportMode,
        controls: SlitControls,
        outputFrameIndex: Int = 0,
        format: StillFormat = StillFormat.PNG,
        outputSize: OutputSize = OutputSize.FILL,
        autoCrop: Boolean = true,
        onProgress: (Float) -> Unit = {},
    ): Result<StillResult> =
        withContext(Dispatchers.Default) {
            // Cleared so a cancel from an earlier export does not abort this still.
            canceled = false
            runCatching {
                    val crop = if (autoCrop) detectInsets(clip) else CropInsets.NONE
                    openDecoder(clip, crop).use { decoder ->
                        val scanner = SlitsExportPlan.scannerFor(mode, cancelable(decoder), controls, memReservedBytes = memReservedBytes)
                        scanner.setup()
                        // Valid indices are 0 through outputFrames-1; with 10 output frames, index
                        // 10 fails here before any frames are rendered.
                        require(outputFrameIndex in 0 until scanner.outputFrames) {
                            "frame $outputFrameIndex out of 0..${scanner.outputFrames - 1}"
                        }
                        // The scan runs only up to the wanted index, so a low index costs far less
                        // decode work than a late one.
                        val pixels = captureFrame(scanner, outputFrameIndex, onProgress)
                        val spec = OutputSizing.compute(outputSize, scanner.outputWidth, scanner.outputHeight, decoder.width, decoder.height)
                        val bmp = renderScaledBitmap(pixels, scanner.outputWidth, scanner.outputHeight, spec)
                        val name = outputName(mode, format.extension)
                        // The bitmap is recycled whether publishing succeeds or throws; only the
                        // `Uri` and name outlive this block.
                        val uri = try {
                            writeStill(bmp, name, format)
                        } finally {
                            bmp.recycle()
                        }
                        StillResult(uri, name, spec.frameWidth, spec.frameHeight, crop)
                    }
                }
                .onFailure { if (it !is kotlinx.coroutines.CancellationException) Log.e(TAG, "exportStill failed", it) }
        }

    /**
     * Render the middle scanned frame at output size WITHOUT publishing it to the gallery.
     */
    suspend fun previewFrame(
        clip: Uri,
        mode: SlitsExportMode,
        controls: SlitControls,
        outputSize: OutputSize = OutputSize.FILL,
        autoCrop: Boolean = true,
        onProgress: (Float) -> Unit = {},
    ): Result<Bitmap> =
        withContext(Dispatchers.Default) {
            // Cleared so a cancel from an earlier export does not abort this preview.
            canceled = false
            runCatching {
                    val crop = if (autoCrop) detectInsets(clip) else CropInsets.NONE
                    openDecoder(clip, crop).use { decoder ->
                        val scanner = SlitsExportPlan.scannerFor(mode, cancelable(decoder), controls, memReservedBytes = memReservedBytes)
                        scanner.setup()
                        require(scanner.outputFrames > 0) { "clip produced no output frames" }
                        // Integer middle: 7 output frames gives index 3, 2 gives 1 and 1 gives 0.
                        val mid = scanner.outputFrames / 2
                        val pixels = captureFrame(scanner, mid, onProgress)
                        val spec = OutputSizing.compute(outputSize, scanner.outputWidth, scanner.outputHeight, decoder.width, decoder.height)
                        // This bitmap is returned to the caller, who owns it; unlike
                        // `exportStill`, nothing here recycles it.
                        renderScaledBitmap(pixels, scanner.outputWidth, scanner.outputHeight, spec)
                    }
                }
                .onFailure { if (it !is kotlinx.coroutines.CancellationException) Log.e(TAG, "previewFrame failed", it) }
        }

    /** Open the clip decoder. Caller must close it. */
    private fun openDecoder(clip: Uri, crop: CropInsets): ClipDecoder = ClipDecoder(context, clip, crop)

    /**
     * Opens an uncropped decoder, inspects only frame 0 and closes it via `use` before the cropped
     * export decoder is opened.
     */
    private fun detectInsets(clip: Uri): CropInsets =
        ClipDecoder(context, clip).use { dec ->
            ClipDecoder.detectLetterbox(dec.frameAt(0), dec.width, dec.height)
        }

    /** Wrap the decoder so cancel() interrupts an in-flight render between frames. */
    private fun cancelable(inner: FrameProvider): FrameProvider =
        object : FrameProvider {
            // Size and frame-count queries pass straight through without checking the cancel flag.
            override val frameCount: Int get() = inner.frameCount
            override val width: Int get() = inner.width
            override val height: Int get() = inner.height

            override fun seek(index: Int) = inner.seek(index)

            // Only frame fetches are checked, so a cancel surfaces as a `CancellationException` at
            // the next frame the scanner requests.
            override fun frameAt(index: Int): IntArray {
                if (canceled) throw kotlinx.coroutines.CancellationException("export canceled")
                return inner.frameAt(index)
            }
        }

    /**
     * Enforce the encoder's 16px minimum frame dimension before encoding, so an undersized
     * frame fails with guidance instead of during codec setup.
     */
    private fun requireEncodableSize(width: Int, height: Int) {
        // Both sides must be at least 16, so a 12x400 frame fails here with the message below
        // instead of inside the codec.
        require(width >= 16 && height >= 16) {
            "encode frame ${width}x$height below the 16px encoder minimum " +
                "(clip too short — needs more frames)"
        }
    }

    /** Filtered scale of a native frame into the [spec] canvas on black, as an ARGB bitmap. */
    private fun renderScaledBitmap(argb: IntArray, nativeW: Int, nativeH: Int, spec: ScaledFrame): Bitmap {
        // The destination always has the spec's full frame size; the scaled image fills only the
        // `dest` rect inside it.
        val dst = Bitmap.createBitmap(spec.frameWidth, spec.frameHeight, Bitmap.Config.ARGB_8888)
        // In the no-op case the native pixels are copied directly at stride `nativeW`, with no
        // intermediate bitmap and no black fill.
        if (spec.isNoOp(nativeW, nativeH)) {
            dst.setPixels(argb, 0, nativeW, 0, 0, nativeW, nativeH)
            return dst
        }
        val src = Bitmap.createBitmap(nativeW, nativeH, Bitmap.Config.ARGB_8888)
        try {
            src.setPixels(argb, 0, nativeW, 0, 0, nativeW, nativeH)
            val canvas = android.graphics.Canvas(dst)
            // Black fill first, so any area outside the `dest` rect stays black after the scaled
            // draw.
            canvas.drawColor(android.graphics.Color.BLACK)
            val dest = android.graphics.Rect(spec.destLeft, spec.destTop, spec.destLeft + spec.destWidth, spec.destTop + spec.destHeight)
            // `FILTER_BITMAP_FLAG` gives filtered rather than nearest-neighbour scaling.
            canvas.drawBitmap(src, null, dest, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        } finally {
            // The intermediate native-size bitmap is freed even if drawing throws; only `dst`
            // escapes.
            src.recycle()
        }
        return dst
    }

    /**
     * Runs the scanner and keeps a copy of the frame at `wantedIndex`. Progress is reported
     * against the full output count, so an early stop leaves progress below 1.
     */
    private fun captureFrame(scanner: Slitscanner, wantedIndex: Int, onProgress: (Float) -> Unit): IntArray {
        var captured: IntArray? = null
        val total = scanner.outputFrames
        // Stop the scan right after the wanted frame (no pointless render of the rest).
        try {
            scanner.run { idx, arr ->
                if (canceled) throw kotlinx.coroutines.CancellationException("export canceled")
                onProgress(SlitsExportPlan.progress(idx + 1, total))
                if (idx == wantedIndex) {
                    // Copied so the captured pixels no longer depend on the array the scanner
                    // passed in.
                    captured = arr.copyOf()
                    // The only way to leave `scanner.run` early is a throw; it is caught just
                    // below and never escapes this method.
                    throw CapturedStop()
                }
            }
        } catch (_: CapturedStop) {
            // Expected early stop — the wanted frame was captured.
        }
        // Reached with `null` if the scan completed without ever reporting `wantedIndex`.
        return captured ?: throw IllegalStateException("scan finished without producing frame $wantedIndex")
    }

    /** Stops scanner.run early after the wanted frame; carries no stack (control flow). */
    private class CapturedStop : RuntimeException() {
        /**
         * Returning `this` skips stack capture, which this exception never needs because it is
         * only used for control flow.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /** The per-frame scale bridge: native ARGB → spec canvas, reused scratch. */
    private class FrameScaler(
        private val nativeW: Int,
        private val nativeH: Int,
        private val spec: ScaledFrame,
    ) : java.io.Closeable {
        /**
         * Decided once per export; in the identity case no bitmaps are allocated and `scale`
         * returns its input unchanged.
         */
        private val identity = spec.isNoOp(nativeW, nativeH)
        private val src = if (identity) null else Bitmap.createBitmap(nativeW, nativeH, Bitmap.Config.ARGB_8888)
        private val dst = if (identity) null else Bitmap.createBitmap(spec.frameWidth, spec.frameHeight, Bitmap.Config.ARGB_8888)
        private val canvas = dst?.let { android.graphics.Canvas(it) }
        private val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
        private val destRect = android.graphics.Rect(
            spec.destLeft, spec.destTop,
            spec.destLeft + spec.destWidth, spec.destTop + spec.destHeight,
        )
        /**
         * A single output buffer is reused: each `scale` call overwrites the array returned by the
         * previous call. A caller must consume the result before scaling the next frame.
         */
        private val out = IntArray(if (identity) 0 else spec.frameWidth * spec.frameHeight)

        fun scale(argb: IntArray): IntArray {
            if (identity) return argb
            // Same pipeline as `renderScaledBitmap`: upload native pixels, fill black, draw
            // filtered into `destRect`, then read back the full frame.
            src!!.setPixels(argb, 0, nativeW, 0, 0, nativeW, nativeH)
            canvas!!.drawColor(android.graphics.Color.BLACK)
            canvas.drawBitmap(src, null, destRect, paint)
            dst!!.getPixels(out, 0, spec.frameWidth, 0, 0, spec.frameWidth, spec.frameHeight)
            return out
        }

        /**
         * Frees both scratch bitmaps; in the identity case both are `null` and nothing is freed.
         */
        override fun close() {
            src?.recycle()
            dst?.recycle()
        }
    }

    /**
     * Picks the storage path from `sdkInt`, which the constructor takes as a parameter, so the
     * chosen branch can differ from the device's real API level.
     */
    private fun writeVideo(
        name: String,
        scanner: Slitscanner,
        spec: ScaledFrame,
        fps: Int,
        bitRate: Int,
        outFrames: Int,
        onProgress: (Float) -> Unit,
    ): Uri =
        if (sdkInt >= Build.VERSION_CODES.Q) {
            writeVideoModern(name, scanner, spec, fps, bitRate, outFrames, onProgress)
        } else {
            writeVideoLegacy(name, scanner, spec, fps, bitRate, outFrames, onProgress)
        }

    /** Modern pending-row path → Movies/Timefield. Pending row deleted on failure (no orphan). */
    private fun writeVideoModern(
        name: String,
        scanner: Slitscanner,
        spec: ScaledFrame,
        fps: Int,
        bitRate: Int,
        outFrames: Int,
        onProgress: (Float) -> Unit,
    ): Uri {
        val resolver = context.contentResolver
        val values =
            ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Timefield")
                // The row is inserted as pending, so it stays hidden from other apps until
                // encoding finishes and the update below clears the flag.
                put(MediaStore.Video.Media.IS_PENDING, 1)
                put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            }
        val uri =
            resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: error("MediaStore video insert failed")
        try {
            // The file descriptor is closed by `use` once `encodeInto` returns or throws. A `null`
            // descriptor is turned into an error.
            resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                val muxer = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                encodeInto(muxer, scanner, spec, fps, bitRate, outFrames, onProgress)
            } ?: error("openFileDescriptor returned null")
            values.clear()
            // Clearing `IS_PENDING` publishes the finished video; `values` is cleared first so
            // only this column is updated.
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (t: Throwable) {
            // Any failure, including cancellation, removes the pending row before the throwable is
            // rethrown unchanged.
            resolver.delete(uri, null, null)
            throw t
        }
        return uri
    }

    /** Before API 29: write MP4 to public Movies/Timefield and register it in MediaStore. */
    private fun writeVideoLegacy(
        name: String,
        scanner: Slitscanner,
        spec: ScaledFrame,
        fps: Int,
        bitRate: Int,
        outFrames: Int,
        onProgress: (Float) -> Unit,
    ): Uri {
        // Below API 29 writing to the public directory needs this runtime permission; without it
        // the export fails before any file is created.
        check(
            context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) { "Storage permission required" }
        val dir = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Timefield")
        if (!dir.isDirectory) {
            // `mkdirs` is attempted only when the folder is missing; a failure to create it aborts
            // the export.
            check(dir.mkdirs()) { "Cannot create $dir" }
        }
        val file = java.io.File(dir, name)
        try {
            val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            encodeInto(muxer, scanner, spec, fps, bitRate, outFrames, onProgress)
            val values =
                ContentValues().apply {
                    put(MediaStore.Video.Media.DATA, file.absolutePath)
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                }
            // The file is registered only after it is fully encoded. A failed registration lands
            // in the catch below, which deletes the file.
            return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("MediaStore video registration failed")
        } catch (t: Throwable) {
            // Partial or unregistered files are removed on any failure, including cancellation,
            // and the error is rethrown.
            file.delete()
            throw t
        }
    }

    /**
     * Encodes each scanned frame in scan order, passing the scanner's frame index to the encoder.
     * `finish()` is called only after a complete run. The scaler and encoder are closed in that
     * order whether the run completes or throws.
     */
    private fun encodeInto(
        muxer: MediaMuxer,
        scanner: Slitscanner,
        spec: ScaledFrame,
        fps: Int,
        bitRate: Int,
        outFrames: Int,
        onProgress: (Float) -> Unit,
    ) {
        val enc = OfflineVideoEncoder(muxer, spec.frameWidth, spec.frameHeight, fps, bitRate)
        val scaler = FrameScaler(scanner.outputWidth, scanner.outputHeight, spec)
        try {
            scanner.run { idx, arr ->
                if (canceled) throw kotlinx.coroutines.CancellationException("export canceled")
                // The scaled array is handed to the encoder before the next frame overwrites the
                // scaler's shared buffer.
                enc.encodeFrame(scaler.scale(arr), idx)
                onProgress(SlitsExportPlan.progress(idx + 1, outFrames))
            }
            enc.finish()
        } finally {
            scaler.close()
            enc.close()
        }
    }

    /**
     * Same API 29 split as the video path, keyed on the `sdkInt` passed to the constructor.
     */
    private fun writeStill(bmp: Bitmap, name: String, format: StillFormat): Uri =
        if (sdkInt >= Build.VERSION_CODES.Q) {
            writeStillModern(bmp, name, format)
        } else {
            writeStillLegacy(bmp, name, format)
        }

    private fun compress(bmp: Bitmap, format: StillFormat, out: OutputStream) {
        val (cf, q) =
            when (format) {
                // JPEG is written at quality 95.
                StillFormat.JPEG -> Bitmap.CompressFormat.JPEG to 95
                // PNG is lossless and ignores the quality argument; 100 is passed only to fill the
                // parameter.
                StillFormat.PNG -> Bitmap.CompressFormat.PNG to 100
            }
        // A `false` result from `compress` is turned into an exception, so the callers' catch
        // blocks delete the partial output.
        check(bmp.compress(cf, q, out)) { "Bitmap compress failed" }
    }

    /** Modern pending-row path → Pictures/Timefield. Pending row deleted on failure (no orphan). */
    private fun writeStillModern(bmp: Bitmap, name: String, format: StillFormat): Uri {
        val resolver = context.contentResolver
        val values =
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, format.mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Timefield")
                // Pending until the bytes are written, then published by the update below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            }
        val uri =
            resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: error("MediaStore image insert failed")
        try {
            // The stream is closed by `use` before the row is published. A `null` stream becomes
            // an error, which deletes the row.
            resolver.openOutputStream(uri)?.use { compress(bmp, format, it) }
                ?: error("openOutputStream returned null")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (t: Throwable) {
            // Removes the pending image row on any failure and rethrows.
            resolver.delete(uri, null, null)
            throw t
        }
        return uri
    }

    /** Before API 29: write to public Pictures/Timefield and register it in MediaStore. */
    private fun writeStillLegacy(bmp: Bitmap, name: String, format: StillFormat): Uri {
        // Same permission gate as the legacy video path.
        check(
            context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) { "Storage permission required" }
        val dir = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Timefield")
        if (!dir.isDirectory) {
            check(dir.mkdirs()) { "Cannot create $dir" }
        }
        val file = java.io.File(dir, name)
        try {
            // The image is fully written and its stream closed before MediaStore registration is
            // attempted.
            java.io.FileOutputStream(file).use { compress(bmp, format, it) }
            val values =
                ContentValues().apply {
                    put(MediaStore.Images.Media.DATA, file.absolutePath)
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, format.mimeType)
                    put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                }
            return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("MediaStore image registration failed")
        } catch (t: Throwable) {
            // A failed write or registration deletes the file so no unregistered image is left
            // behind.
            file.delete()
            throw t
        }
    }

    /**
     * The name follows the pattern `timefield-slits-<mode tag>-<yyyyMMdd-HHmmss>.<ext>`. The
     * timestamp has one-second resolution.
     */
    private fun outputName(mode: SlitsExportMode, ext: String): String {
        val tag = when (mode) {
            SlitsExportMode.DIMENSIONAL_SWAP -> "dimswap"
            SlitsExportMode.TIME_OFFSET -> "timeoffset"
        }
        // Formatted with `Locale.US` so the digits in the name do not depend on the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        return "timefield-slits-$tag-$stamp.$ext"
    }

    /**
     * The product is computed in `Long` so large frames at high fps cannot overflow `Int` before
     * the division and clamp.
     */
    private fun bitRateFor(width: Int, height: Int, fps: Int): Int =
        (width.toLong() * height * fps / 5).toInt().coerceIn(2_000_000, 20_000_000)

    private companion object {
        const val TAG = "SlitsExporter"
    }
}
