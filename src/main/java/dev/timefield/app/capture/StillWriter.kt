package dev.timefield.app.capture

/**
 * Writes a just-captured still — pixels plus [meta] provenance — to a
 * user-visible location.
 */
interface StillWriter {
    /** @return a user-visible location string, or a reason. */
    suspend fun write(canvas: CapturedCanvas, format: StillFormat, meta: StillMetadata): Result<String>
}
