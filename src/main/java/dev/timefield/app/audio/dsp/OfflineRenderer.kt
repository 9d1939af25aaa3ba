package dev.timefield.app.audio.dsp

/**
 * Renders a fixed-length clip of an [AudioSource] through an [EffectsChain] to a
 * stereo (L, R) `FloatArray` pair, off the audio thread and independent of any
 * audio device. It generates in the SAME [blockSize]-frame chunks a live callback
 * would, calling `chain.updateParams(params)` once per block exactly like the live
 * path, so every quantity the engine carries across blocks — delay feedback,
 * the limiter's state, reverb tails — evolves the same way as live. Rendering the
 * same source through the same chain with the same block size yields the same
 * buffer.
 *
 * It reuses one preallocated [AudioBlock] scratch and copies per-block output into
 * the result arrays, keeping the render consistent with the live, block-boundary
 * parameter smoothing.
 */
class OfflineRenderer(
    private val source: AudioSource,
    private val chain: EffectsChain,
    private val blockSize: Int = 512,
) {
    /**
     * Render [totalFrames] frames to freshly-allocated left/right channels.
     *
     * @return a `Pair<FloatArray, FloatArray>` — `first` is the left channel,
     *         `second` the right — each of length [totalFrames].
     */
    fun render(totalFrames: Int, params: AudioParams): Pair<FloatArray, FloatArray> {
        // totalFrames 0 returns two empty arrays without touching the source or the chain.
        require(totalFrames >= 0) { "totalFrames must be >= 0 (got $totalFrames)" }
        val left = FloatArray(totalFrames)
        val right = FloatArray(totalFrames)
        // One scratch block serves every chunk. Only its frames count changes.
        val block = AudioBlock.allocate(blockSize)

        var produced = 0
        while (produced < totalFrames) {
            // The last chunk may be short. For example, 1000 frames at 512 renders 512, then 488.
            val n = minOf(blockSize, totalFrames - produced)
            block.frames = n
            // Params are applied before fill and process, once per chunk, so smoothing advances
            // one step per block as it does live.
            chain.updateParams(params)
            source.fill(block)
            chain.process(block)
            System.arraycopy(block.left, 0, left, produced, n)
            System.arraycopy(block.right, 0, right, produced, n)
            produced += n
        }
        return left to right
    }
}
