/*
 * Puts MP4 recordings into the shared gallery and returns the new content Uri as a string.
 * writeMuxed fills a new entry through a caller-supplied muxer, and importVideoOnly copies a
 * finished file; each branches on the injected sdkInt. The API 29+ helpers share pendingValues and
 * clearPending: they insert a hidden row, fill it, then unhide it. The older helpers share
 * legacyDestFile and registerLegacy: they write a plain file, then register it. If a later step
 * throws, each helper deletes the row or file it created and rethrows.
 */
package dev.timefield.app.capture

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileDescriptor

/**
 * Persists MP4 files to the public `Movies/Timefield` gallery album:
 * API 29+ via MediaStore `IS_PENDING`, ≤28 via the File API, which
 * requires WRITE_EXTERNAL_STORAGE.
 */
class RecordedVideoWriter(
    private val context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {

    /**
     * Creates a gallery entry and hands its writable fd to [muxToFd]
     * (API 29+) or its file path to [muxToPath] (≤28), which must leave a
     * finished MP4 there. Failure at any point deletes the dangling entry.
     * Returns the content Uri.
     */
    fun writeMuxed(
        displayName: String,
        muxToFd: (FileDescriptor) -> Unit,
        muxToPath: (String) -> Unit,
    ): String =
        if (sdkInt >= Build.VERSION_CODES.Q) writeMuxedModern(displayName, muxToFd) else writeMuxedLegacy(displayName, muxToPath)

    /** Copies an already-complete MP4 at [source] into the gallery. */
    fun importVideoOnly(displayName: String, source: File): String =
        if (sdkInt >= Build.VERSION_CODES.Q) importModern(displayName, source) else importLegacy(displayName, source)

    /**
     * use closes the descriptor as soon as mux returns, so mux must finish all writing before
     * returning and must not keep the descriptor.
     */
    private fun writeMuxedModern(displayName: String, mux: (FileDescriptor) -> Unit): String {
        val resolver = context.contentResolver
        val values = pendingValues(displayName)
        val uri = resolver.insert(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            values,
        ) ?: error("MediaStore insert failed")
        return try {
            resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                mux(pfd.fileDescriptor)
            } ?: error("openFileDescriptor returned null")
            // The row is unhidden only after the descriptor is closed, so the gallery never lists
            // a half-written video.
            clearPending(uri)
            uri.toString()
        } catch (t: Throwable) {
            resolver.delete(uri, null, null) // no dangling pending row
            throw t
        }
    }

    /**
     * The source file is only read and copied here; it is left in place afterwards.
     */
    private fun importModern(displayName: String, source: File): String {
        val resolver = context.contentResolver
        val values = pendingValues(displayName)
        val uri = resolver.insert(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            values,
        ) ?: error("MediaStore insert failed")
        return try {
            // Both streams are closed by use even when the copy fails, before the catch block
            // deletes the row.
            resolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { it.copyTo(out) }
            } ?: error("openOutputStream returned null")
            clearPending(uri)
            uri.toString()
        } catch (t: Throwable) {
            resolver.delete(uri, null, null)
            throw t
        }
    }

    private fun pendingValues(displayName: String): ContentValues = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Video.Media.MIME_TYPE, MIME_MP4)
        put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Timefield")
        put(MediaStore.Video.Media.IS_PENDING, 1) // atomic until complete
        // DATE_ADDED is taken in seconds; for example, 12,345 ms becomes 12.
        put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
    }

    /**
     * Only IS_PENDING is sent, so the columns set at insert time stay as they were.
     */
    private fun clearPending(uri: Uri) {
        val done = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
        context.contentResolver.update(uri, done, null, null)
    }

    /**
     * mux receives an absolute path and must create the finished MP4 there. If it throws, the path
     * is deleted even when no file was made, in which case delete simply returns false.
     */
    private fun writeMuxedLegacy(displayName: String, mux: (String) -> Unit): String {
        val dest = legacyDestFile(displayName)
        return try {
            mux(dest.absolutePath)
            registerLegacy(dest, displayName)
        } catch (t: Throwable) {
            dest.delete()
            throw t
        }
    }

    private fun importLegacy(displayName: String, source: File): String {
        val dest = legacyDestFile(displayName)
        return try {
            // dest.outputStream truncates any existing file with the same display name.
            source.inputStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
            registerLegacy(dest, displayName)
        } catch (t: Throwable) {
            dest.delete()
            throw t
        }
    }

    /**
     * The permission and folder checks run before anything is written, so a failure here leaves
     * nothing to clean up.
     */
    private fun legacyDestFile(displayName: String): File {
        check(
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED,
        ) { "Storage permission required" }
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "Timefield",
        )
        check(dir.isDirectory || dir.mkdirs()) { "Cannot create $dir" }
        return File(dir, displayName)
    }

    /**
     * DATA points MediaStore at the finished file. A null insert result raises an error, which the
     * callers turn into deleting the file.
     */
    private fun registerLegacy(file: File, displayName: String): String {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, MIME_MP4)
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?.toString() ?: error("MediaStore registration failed")
    }

    /**
     * MIME_MP4 is shared by the pending-row values and the plain-file registration.
     */
    private companion object {
        const val MIME_MP4 = "video/mp4"
    }
}
