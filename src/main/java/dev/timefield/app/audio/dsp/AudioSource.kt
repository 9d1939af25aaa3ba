package dev.timefield.app.audio.dsp

/**
 * A block source: [fill] renders into the caller-owned [AudioBlock].
 */
fun interface AudioSource {
    /**
     * As a fun interface, a lambda taking the block can serve as a source.
     */
    fun fill(block: AudioBlock)
}
