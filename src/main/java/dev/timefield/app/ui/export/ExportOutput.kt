package dev.timefield.app.ui.export

/** What an export writes: the whole re-sliced video, or one output frame as a still. */
enum class ExportOutput(val mimeType: String) {
    /** An MP4 in Movies/Timefield. */
    VIDEO("video/mp4"),

    /** A PNG in Pictures/Timefield. */
    STILL("image/png"),
}
