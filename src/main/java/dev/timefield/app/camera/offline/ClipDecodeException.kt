package dev.timefield.app.camera.offline

/** A clip that [ClipDecoder] could not open or decode, with the [reason] shown to the user. */
class ClipDecodeException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {

    /** Why the clip could not be read, with short user-facing copy. */
    enum class Reason(val userMessage: String) {
        /** The clip could not be opened at all. */
        UNREADABLE("Could not open this video. Try a different clip."),

        /** The file holds no video track. */
        NO_VIDEO_TRACK("This file has no video track. Try a different clip."),

        /** No decoder on this device for the clip's format, or one with an unusable output. */
        UNSUPPORTED_FORMAT("This video format isn't supported on this device. Try a different clip."),

        /** The decoder failed or ended before the frame that was asked for. */
        DECODE_FAILED("Could not decode this video. Try a different clip."),
    }
}
