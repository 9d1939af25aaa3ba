package dev.timefield.app.audio

/**
 * Frame arithmetic of the synth PCM capture: how much silence keeps the captured file on the
 * wall clock ([padFrames]), and the presentation time of a frame position ([ptsUs]).
 */
object PcmCaptureTimeline {

    /**
     * Silent frames to write before a block of [frames] so that the block ends no earlier than
     * the wall clock: after [elapsedNanos] since the capture began, `elapsedNanos · sampleRateHz`
     * frames should stand in the file. A file already at or ahead of the clock gets no padding;
     * a gap is capped at [maxGapFrames].
     *
     * For example, 1 s at 48000 Hz with 40000 frames written and a 512-frame block gives 7488.
     */
    fun padFrames(
        elapsedNanos: Long,
        frames: Int,
        framesWritten: Long,
        sampleRateHz: Int,
        maxGapFrames: Long,
    ): Long {
        val clockFrames = elapsedNanos * sampleRateHz / 1_000_000_000L
        return (clockFrames - framesWritten - frames).coerceIn(0L, maxGapFrames)
    }

    /** Presentation time in microseconds of frame [framesFed] at [sampleRate]. */
    fun ptsUs(framesFed: Long, sampleRate: Int): Long = framesFed * 1_000_000L / sampleRate
}
