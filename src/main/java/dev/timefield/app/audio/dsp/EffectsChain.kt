package dev.timefield.app.audio.dsp

/**
 * The effects routing for the live matrix sonification (dry → delay → reverb
 * → limiter), in stereo: an optional stereo [DelayLine], an optional
 * stereo [Freeverb], and a [SoftLimiter] that is *always* present so the chain
 * cannot hard-clip on any param combination.
 *
 * Each block: each enabled stage processes the stereo buffer in place in series
 * (delay first, then reverb), then the limiter runs last. The limiter runs even
 * when both flags are off — it is the clip safety net. Bypassing a stage sets a
 * flag and drops it from [activeStages] so it costs nothing.
 *
 * Every float effect parameter is smoothed with a [ParamSmoother] over the callback
 * block via [updateParams] to avoid zipper noise.
 */
class EffectsChain(
    private val delay: DelayLine,
    private val reverb: Freeverb,
    sampleRateHz: Int = 48_000,
    blockSize: Int = 512,
) : Processor {

    /**
     * Held here rather than injected, so the limiter cannot be left out of the chain. It runs on
     * every block whatever the flags say.
     */
    private val limiter = SoftLimiter()

    // One smoother per float delay/reverb param. Delay flags are read as
    // instantaneous in updateParams — only the float params get smoothed here.
    private val delayTime = ParamSmoother(delay.timeMs, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val delayFeedback = ParamSmoother(delay.feedback, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val delayMix = ParamSmoother(delay.mix, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val reverbRoom = ParamSmoother(reverb.roomSize, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val reverbDamp = ParamSmoother(reverb.damping, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val reverbWidth = ParamSmoother(reverb.width, sampleRateHz = sampleRateHz, blockSize = blockSize)
    private val reverbMix = ParamSmoother(reverb.mix, sampleRateHz = sampleRateHz, blockSize = blockSize)

    /**
     * Both stages start bypassed, so until the first updateParams only the limiter touches the
     * audio.
     */
    private var delayEnabled = false
    private var reverbEnabled = false

    /** Apply [params] once per callback block: flip stage flags, step every
     *  smoother one block toward its target and push the result into the stage. */
    fun updateParams(params: AudioParams) {
        // -- flags (bypass is exact, not smoothed) --
        delayEnabled = params.delayEnabled
        reverbEnabled = params.reverbEnabled

        // -- delay --
        delayTime.towards(params.delayTimeMs)
        delayFeedback.towards(params.delayFeedback)
        delayMix.towards(params.delayMix)
        delay.timeMs = delayTime.next()
        delay.feedback = delayFeedback.next()
        delay.mix = delayMix.next()
        // This is a boolean, so it switches on this block with no smoothing.
        delay.pingPong = params.delayPingPong

        // -- reverb --
        reverbRoom.towards(params.reverbRoomSize)
        reverbDamp.towards(params.reverbDamping)
        reverbWidth.towards(params.reverbWidth)
        reverbMix.towards(params.reverbMix)
        reverb.roomSize = reverbRoom.next()
        reverb.damping = reverbDamp.next()
        reverb.width = reverbWidth.next()
        reverb.mix = reverbMix.next()
    }

    /** delay → reverb → limiter, in place. The limiter is unconditional. */
    override fun process(block: AudioBlock) {
        // Order matters. The delay runs before the reverb, so the echoes get reverberated too.
        if (delayEnabled) delay.process(block)
        if (reverbEnabled) reverb.process(block)
        limiter.process(block)
    }

    /** Stable stage list for tests: enabled effects in order, then the always-on
     *  limiter last. */
    internal fun activeStages(): List<Processor> {
        // The capacity is 3 because delay, reverb and limiter are the most stages there can be.
        val stages = ArrayList<Processor>(3)
        if (delayEnabled) stages.add(delay)
        if (reverbEnabled) stages.add(reverb)
        stages.add(limiter)
        return stages
    }
}
