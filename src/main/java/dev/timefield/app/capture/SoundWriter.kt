package dev.timefield.app.capture

/**
 * Writes the just-generated WAV bytes to a user-visible location, mirroring
 * [StillWriter] for stills.
 */
interface SoundWriter {
    /** @return a user-visible location string, or a reason. */
    suspend fun write(wavBytes: ByteArray, displayName: String): Result<String>
}
