package dev.timefield.app.audio.dsp

/**
 * Mutable stereo float block with separate left and right channel arrays.
 *
 * [frames] is the number of valid frames and may be smaller than the array length.
 */
class AudioBlock(
    val left: FloatArray,
    val right: FloatArray,
    var frames: Int,
) {
    /**
     * Zeroes the whole arrays, not just the first frames entries.
     */
    fun clear() {
        left.fill(0f)
        right.fill(0f)
    }

    companion object {
        /**
         * A new block starts with frames at full capacity.
         */
        fun allocate(maxFrames: Int): AudioBlock =
            AudioBlock(FloatArray(maxFrames), FloatArray(maxFrames), maxFrames)
    }
}
