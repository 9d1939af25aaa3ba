package dev.timefield.app.capture

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dev.timefield.app.camera.AacPcmEncoder
import java.io.File
import java.io.FileDescriptor
import java.io.IOException

/**
 * Persists a recorded PCM file as a standalone `.m4a` (AAC in an MP4
 * container) audio file with no visual.
 *   - API 29+: insert via MediaStore `Music/Timefield/`, IS_PENDING 1→0, mux
 *     the PCM to AAC with [AacPcmEncoder] and write it into the URI.
 *   - API ≤28: legacy `Environment.DIRECTORY_MUSIC/Timefield/<name>` + a
 *     MediaStore `insert` guarded by `WRITE_EXTERNAL_STORAGE`.
 *
 * [sdkInt] is injectable so the API routing can be chosen by the caller.
 */
class AudioOnlyWriter(
    private val context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    /**
     * Muxes [pcmFile] into an AAC `.m4a` with [displayName] and returns its
     * `content://` URI string.
     *
     * @param sampleRate source clock rate (Hz).
     * @param channels   source channel count.
     * @throws IOException or IllegalStateException on a storage/encode failure.
     */
    @Throws(IOException::class)
    fun write(displayName: String, pcmFile: File, sampleRate: Int, channels: Int): String =
        if (sdkInt >= Build.VERSION_CODES.Q) {
            writeModern(displayName, pcmFile, sampleRate, channels)
        } else {
            writeLegacy(displayName, pcmFile, sampleRate, channels)
        }

    // ---------- API 29+: MediaStore Music/ + IS_PENDING ----------

    @Throws(IOException::class)
    private fun writeModern(displayName: String, pcm: File, sampleRate: Int, channels: Int): String {
        val resolver = context.contentResolver
        val values = pendingValues(displayName)
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The row is inserted hidden (IS_PENDING 1). A null result leaves no row to clean up, so
        // it throws before the try.
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore insert failed")
        try {
            // MediaMuxer needs a seekable, writable descriptor, hence "rw". muxToFd returns Unit,
            // so the elvis throws only when no descriptor was opened.
            resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                muxToFd(pfd.fileDescriptor, pcm, sampleRate, channels)
            } ?: throw IllegalStateException("openFileDescriptor returned null")
            // This runs after use has closed the descriptor, so the file becomes visible only once
            // fully written.
            clearPending(uri)
            return uri.toString()
        } catch (t: Throwable) {
            resolver.delete(uri, null, null) // garbage-clean the pending row on any failure
            throw t
        }
    }

    private fun pendingValues(displayName: String): ContentValues = ContentValues().apply {
        put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Audio.Media.MIME_TYPE, MIME_M4A)
        put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Timefield")
        put(MediaStore.Audio.Media.IS_PENDING, 1)
        // DATE_ADDED is in seconds, so 1_234_567 ms is stored as 1_234.
        put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
    }

    // Finalize: clear IS_PENDING so other apps can see the file.
    private fun clearPending(uri: Uri) {
        val done = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
        context.contentResolver.update(uri, done, null, null)
    }

    // ---------- API ≤28: legacy Environment path + MediaStore register ----------

    @Throws(IOException::class)
    private fun writeLegacy(displayName: String, pcm: File, sampleRate: Int, channels: Int): String {
        // Checked before any directory or file is created, so a denial leaves nothing on disk.
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("Storage permission required")
        }
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "Timefield",
        )
        // mkdirs returns false for an existing directory, so isDirectory is tested first.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("Cannot create $dir")
        }
        // displayName is the file name as given, and no extension is appended here.
        val file = File(dir, displayName)
        try {
            // Muxed before registering, so MediaStore only indexes a finished file. The catch also
            // covers a failed insert.
            muxToPath(file.absolutePath, pcm, sampleRate, channels)
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Audio.Media.MIME_TYPE, MIME_M4A)
                put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            }
            val uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("MediaStore registration failed")
            return uri.toString()
        } catch (t: Throwable) {
            file.delete() // remove the partial/unregistered file
            throw t
        }
    }

    // ---------- Encode + mux (AAC + MediaMuxer) ----------

    @Throws(IOException::class)
    private fun muxToFd(fd: FileDescriptor, pcm: File, sampleRate: Int, channels: Int) =
        muxInto(pcm, sampleRate, channels) { MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }

    @Throws(IOException::class)
    private fun muxToPath(path: String, pcm: File, sampleRate: Int, channels: Int) =
        muxInto(pcm, sampleRate, channels) { MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }

    /**
     * Feeds [AacPcmEncoder.encode]'s output into a MediaMuxer built by
     * [buildMuxer]. The muxer adds the audio track and starts once the encoder
     * reports its output format, writes each encoded sample, then stops; codec
     * and muxer are released in `finally` so a throw never leaks them.
     */
    @Throws(IOException::class)
    private fun muxInto(
        pcm: File, sampleRate: Int, channels: Int, buildMuxer: () -> MediaMuxer,
    ) {
        // Built outside the try, so if building throws there is no codec to release.
        val encoder = AacPcmEncoder.buildEncoder(sampleRate, channels)
        var muxer: MediaMuxer? = null
        try {
            encoder.start()
            // Assigned to muxer at once so finally releases it even when encoding throws.
            val m = buildMuxer()
            muxer = m
            AacPcmEncoder.encode(
                encoder, pcm, sampleRate, channels,
                onFormat = { format -> val t = m.addTrack(format); m.start(); t },
                writeSample = { track, data, info -> m.writeSampleData(track, data, info) },
            )
            // stop finalizes the MP4 container. On a throw it is skipped and only release runs.
            m.stop()
        } finally {
            // Each step is wrapped so one failing cleanup neither skips the rest nor replaces the
            // original exception.
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            runCatching { muxer?.release() }
        }
    }

    private companion object {
        // MIME type of the `.m4a` output registered in MediaStore.
        const val MIME_M4A = "audio/mp4"
    }
}
