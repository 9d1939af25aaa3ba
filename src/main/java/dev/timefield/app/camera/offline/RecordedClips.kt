/*
 * Queries the MediaStore video collection for rows whose display name starts with timefield-,
 * ordered by date added with the newest first. Each row becomes a RecordedClip whose URI appends
 * the row id to the same collection URI that was queried.
 */
package dev.timefield.app.camera.offline

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object RecordedClips {
    /** Clips whose display name starts with `timefield-`, newest first. */
    fun list(context: Context): List<RecordedClip> {
        val collection =
            if (Build.VERSION.SDK_INT >= 29) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
        )
        val selection = "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ?"
        // The % wildcard matches any suffix after the prefix, which is passed as a bound argument
        // rather than written into the selection.
        val args = arrayOf("timefield-%")
        val sort = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        val out = ArrayList<RecordedClip>()
        // A null cursor yields an empty list, and use closes the cursor once the loop ends.
        context.contentResolver.query(collection, projection, selection, args, sort)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val dateCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            while (c.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, c.getLong(idCol))
                // A null display name falls back to timefield.mp4.
                out += RecordedClip(uri, c.getString(nameCol) ?: "timefield.mp4", c.getLong(dateCol))
            }
        }
        return out
    }
}
