package dev.timefield.app.camera.offline

import android.net.Uri

/** A recorded clip found in MediaStore. */
data class RecordedClip(
    val uri: Uri,
    val displayName: String,
    val dateAddedSec: Long,
)
