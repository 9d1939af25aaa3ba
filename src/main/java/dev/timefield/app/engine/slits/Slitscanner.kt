package dev.timefield.app.engine.slits

/**
 * Base slit-scan runner. When the output does not fit the memory budget, the output
 * frames are produced in batched passes over the source.
 */
abstract class Slitscanner(
    protected val provider: FrameProvider,
    protected val controls: SlitControls,
    private val memoryProbe: MemoryProbe = RuntimeMemoryProbe,
    private val memReservedBytes: Long = BatchPlan.DEFAULT_MEM_RESERVED_BYTES,
) {
    protected val inputWidth = provider.width
    protected val inputHeight = provider.height
    protected val inputFrames = provider.frameCount

    /**
     * The buffers of the current batch.
     */
    protected val outputBuffer = arrayListOf<IntArray>()

    /**
     * Read-only view of the buffers of the current batch.
     */
    internal val outputBuffers: List<IntArray> get() = outputBuffer
    /**
     * Placeholder until run reads the first frame.
     */
    protected var currentImage: IntArray = EMPTY

    var outputWidth = 0
        private set

    var outputHeight = 0
        private set

    var inputFrame = 0
        protected set

    /** Buffers allocated per batch. */
    var batchSize = 0
        protected set

    var batchCount = 0
        protected set

    /** `ceil(outputFrames / batchSize)`. */
    var totalBatchCount = 0
        protected set

    /** Output frames flushed so far. */
    var saveCount = 0
        protected set

    var readFirstFrame = 0
        protected set

    /** The input frame after which the current batch is flushed. */
    var readLastFrame = 0
        protected set

    var framesToRead = 0
        protected set

    /**
     * The number of output frames the run saves.
     */
    var outputFrames = 0
        protected set

    private var isSetup = false

    /**
     * Repeat calls are no-ops, so run can call this every time. createBuffer must come before
     * determineOutput, which reads the buffer count.
     */
    fun setup() {
        if (isSetup) return
        createBuffer()
        determineOutput()
        isSetup = true
    }

    /**
     * Reserves batched frame buffers for the frame dimensions.
     */
    protected fun createBufferWHM(
        w: Int,
        h: Int,
        maxBuffer: Int,
    ) {
        outputWidth = w
        outputHeight = h

        // The number of frames that fit into the memory budget, capped at maxBuffer.
        val batchSize =
            BatchPlan.sizeBatch(
                w.toLong() * h * Int.SIZE_BYTES,
                maxBuffer,
                memoryProbe.availableBytes(),
                memReservedBytes,
            )

        // With firstImage, every buffer starts as a copy of the first source frame.
        val firstFrame =
            if (controls.firstImage) provider.frameAt(sourceIndex(0)) else null

        for (i in 0 until batchSize) {
            // Each buffer gets its own copy so that writes never show up in another buffer. With
            // reverseOrder, sourceIndex(0) is the last source frame.
            val buffer = firstFrame?.copyOf() ?: IntArray(w * h)
            outputBuffer.add(buffer)
        }
        // Taken from the list, so batchSize always equals the buffers actually held.
        this.batchSize = outputBuffer.size
    }

    /**
     * Drives the run.
     *
     * @param sink The consumer the finished frames are written to
     */
    fun run(sink: FrameSink) {
        setup()
        // The first pass starts at inputFrame, which is zero on a fresh runner.
        provider.seek(sourceIndex(inputFrame))
        // If determineOutput leaves totalBatchCount at zero, no frame is ever read.
        while (batchCount < totalBatchCount) {
            currentImage = provider.frameAt(sourceIndex(inputFrame))
            // Writes the current frame into the batch buffers.
            processFrame()

            // processFrame has already incremented inputFrame, so equality means the last frame of
            // the pass was written.
            if (inputFrame == readLastFrame) {
                // The batch is complete: flush it and start the next pass.
                saveFrames(sink)
                nextBatch()
                // Seeks only when another pass follows.
                if (batchCount < totalBatchCount) provider.seek(sourceIndex(inputFrame))
            }
        }
    }

    /**
     * Maps a position in the forward-direction pass to a frame in the source.
     */
    protected fun sourceIndex(frame: Int): Int = if (controls.reverseOrder) inputFrames - 1 - frame else frame

    /**
     * The per-frame write of [currentImage] into the batch buffers.
     */
    abstract fun processFrame()

    /** Writes every buffer from the current [saveCount] onward. */
    private fun saveFrames(sink: FrameSink) {
        for (buffer in outputBuffer) {
            // A short last batch stops at outputFrames. With batchSize 4 and outputFrames 10, the
            // third flush saves 2 frames.
            if (saveCount >= outputFrames) break
            sink.save(saveCount, buffer)
            saveCount++
        }
    }

    /**
     * Allocates the buffers.
     */
    abstract fun createBuffer()

    /**
     * Resets the per-batch cursor state.
     */
    abstract fun nextBatch()

    /**
     * Must set batchSize, outputFrames, totalBatchCount and readLastFrame, or run never reads a
     * frame.
     */
    abstract fun determineOutput()

    companion object {
        /** Bytes in one Int pixel. */
        private const val BYTES_PER_PIXEL = 4L // Int.SIZE_BYTES

        private val EMPTY = IntArray(0)
    }
}
