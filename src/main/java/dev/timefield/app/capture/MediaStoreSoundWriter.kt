package dev.timefield.app.capture

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/**
 * Default [SoundWriter]: persists the WAV into `Music/Timefield/` via MediaStore.
 *   - API 29+: insert with RELATIVE_PATH + IS_PENDING 1, stream the bytes, then clear IS_PENDING
 *     (finalized visible file, no permission needed).
 *   - API ≤28: guard on WRITE_EXTERNAL_STORAGE, build the legacy `Environment` path, then a
 *     MediaStore `insert` to register it.
 *
 * [sdkInt] is injectable so the API routing can be chosen by the caller.
 */
class MediaStoreSoundWriter(
    private val context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) : SoundWriter {

    /**
     * Every failure, including a denied permission, comes back as Result.failure instead of being
     * thrown.
     */
    override suspend fun write(wavBytes: ByteArray, displayName: String): Result<String> = runCatching {
        val now = System.currentTimeMillis() // single timestamp used for DATE_ADDED
        if (sdkInt >= Build.VERSION_CODES.Q) writeModern(wavBytes, displayName, now)
        else writeLegacy(wavBytes, displayName, now)
    }

    // ---------- API 29+: MediaStore Music/ + IS_PENDING ----------

    @Throws(IOException::class)
    private fun writeModern(wavBytes: ByteArray, name: String, nowMillis: Long): String {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.MIME_TYPE, MIME_WAV)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Timefield")
            put(MediaStore.Audio.Media.IS_PENDING, 1)
            put(MediaStore.Audio.Media.DATE_ADDED, nowMillis / 1000)
        }
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Inserted hidden (IS_PENDING 1). A null result leaves no row to delete, so it throws
        // outside the try.
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore insert failed")
        try {
            // write returns Unit, so the elvis throws only when no stream could be opened.
            resolver.openOutputStream(uri)?.use { it.write(wavBytes) }
                ?: throw IllegalStateException("openOutputStream returned null")
            // Cleared so the update changes only IS_PENDING and does not rewrite the other
            // columns.
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            // This runs after the stream is closed, so the file becomes visible only once
            // complete.
            resolver.update(uri, values, null, null)
            return uri.toString()
        } catch (t: Throwable) {
            resolver.delete(uri, null, null) // garbage-clean the pending row on any failure
            throw t
        }
    }

    // ---------- API ≤28: legacy Environment path + MediaStore register ----------

    @Throws(IOException::class)
    private fun writeLegacy(wavBytes: ByteArray, name: String, nowMillis: Long): String {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("Storage permission required")
        }
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "Timefield",
        )
        // mkdirs returns false if the directory already exists, hence the isDirectory test first.
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Cannot create $dir")
        val file = File(dir, name)
        try {
            // Written before registering so MediaStore indexes the complete bytes. A failed insert
            // also reaches the catch.
            file.outputStream().use { it.write(wavBytes) }
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.MIME_TYPE, MIME_WAV)
                put(MediaStore.Audio.Media.DATE_ADDED, nowMillis / 1000)
            }
            val uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("MediaStore registration failed")
            return uri.toString()
        } catch (t: Throwable) {
            file.delete() // remove the orphaned/unregistered file
            throw t
        }
    }

    private companion object {
        // MIME type of the `.wav` output registered in MediaStore.
        const val MIME_WAV = "audio/x-wav"
    }
}
