package dev.timefield.app.capture

/** Still image format choice: file extension and MIME type. */
enum class StillFormat(val extension: String, val mimeType: String) {
    /**
     * The extension has no leading dot; StillFilenames adds the dot.
     */
    JPEG("jpg", "image/jpeg"),
    PNG("png", "image/png"),
}
