// STAND-IN, test side only (not app code): the MediaStore of an API 28 device, where an app that
// wrote a file into a public folder registers it by inserting its path (_data). Robolectric's own
// media provider follows API 29+ and refuses _data. Rows are kept in memory; a query answers the
// row of its Uri. Install per test with
//   Robolectric.setupContentProvider(LegacyMediaStoreStandIn::class.java, MediaStore.AUTHORITY)
package dev.timefield.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class LegacyMediaStoreStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val row = rows[ContentUris.parseId(uri).toInt() - 1]
        val columns = row.keySet().toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { row.get(it) }) }
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
