package dev.timefield.app.audio

/**
 * Transport state of a [SonificationPlayer]: [IDLE] before the first play, [PLAYING] while a
 * source streams, [STOPPED] after a stop or when the source has played through.
 */
enum class PlaybackState {
    IDLE,
    PLAYING,
    STOPPED,
}
