package dev.timefield.app.engine.slits

import kotlin.ranges.coerceAtLeast

/**
 * The batch plan for a slit-scan run — how many source frames
 * are swept before a batch is flushed, and how many output frames each batch owes.
 *
 * Only [batchSize] output buffers are ever allocated, and they are flushed as each
 * batch completes.
 */
data class BatchPlan(
    /** Buffers allocated per batch. */
    val batchSize: Int,
    /** Frames the whole run must save — [Slitscanner.outputFrames]. */
    val outputFrames: Int,
) {
    /**
     * A positive batchSize keeps the ceiling division in totalBatchCount from dividing by zero.
     * Zero outputFrames is allowed and gives zero batches.
     */
    init {
        require(batchSize > 0) { "batchSize must be positive" }
        require(outputFrames >= 0) { "outputFrames must be non-negative" }
    }

    /**
     * `ceil(outputFrames / batchSize)`.
     *
     * Zero when [outputFrames] is zero — the driver's `while (batchCount <
     * totalBatchCount)` loop is then never entered.
     */
    val totalBatchCount: Int =
        if (outputFrames == 0) 0 else (outputFrames + batchSize - 1) / batchSize

    /**
     * How many of the [batchSize] buffers allocated in [batchIndex] are still owed.
     * Only the last batch can be short, when [batchSize] does not divide
     * [outputFrames] evenly; every other batch fills all of them.
     *
     * @param batchIndex zero-based index of the batch.
     */
    fun savedInBatch(batchIndex: Int): Int {
        // Clamping to outputFrames makes an index past the last batch give zero. With batchSize 4
        // and outputFrames 10, batch 2 owes 2, and batch 3 owes 0.
        val saveCountBefore = minOf(batchSize * batchIndex, outputFrames)
        return minOf(batchSize, outputFrames - saveCountBefore)
            .coerceAtLeast(0)
    }

    /**
     * The value of `saveCount` once [batchIndex] has been flushed.
     */
    fun saveCountAfter(batchIndex: Int): Int = minOf(batchSize * (batchIndex + 1), outputFrames)

    /**
     * A negative maxMemoryBytes gives a reserve of zero rather than a negative one.
     */
    companion object {
        /** Bytes held back before sizing a batch. */
        const val DEFAULT_MEM_RESERVED_BYTES = 100_000_000L

        /**
         * The default reserve, lowered to a quarter of [maxMemoryBytes] when that is smaller.
         */
        fun scaledReservedBytes(maxMemoryBytes: Long): Long =
            minOf(DEFAULT_MEM_RESERVED_BYTES, (maxMemoryBytes / 4).coerceAtLeast(0L))

        /**
         * How many frames one batch can hold once [reservedBytes] are set aside.
         *
         * The shape of it is the fit `floor((available - reserved) / frameBytes)`
         * clamped to at least one and to [maxBuffer] — clamped so a starved system
         * still makes progress.
         *
         * @param frameBytes size of one output buffer for the current axis
         *   (`outputWidth * outputHeight * Int.SIZE_BYTES`)
         * @param maxBuffer hard ceiling on the batch
         * @param availableBytes what the probe reported right now
         */
        fun sizeBatch(
            frameBytes: Long,
            maxBuffer: Int,
            availableBytes: Long,
            reservedBytes: Long = DEFAULT_MEM_RESERVED_BYTES,
        ): Int {
            require(frameBytes > 0) { "frameBytes must be positive" }
            require(maxBuffer >= 1) { "maxBuffer must be >= 1" }

            // usable goes negative when the reserve exceeds what is available. fit is then 0 and
            // is raised to 1. With frameBytes 1_000_000, available 150_000_000 and reserved
            // 100_000_000, fit is 50, capped at maxBuffer.
            val usable = availableBytes - reservedBytes
            val fit = if (usable < frameBytes) 0L else usable / frameBytes
            return fit.coerceIn(1L, maxBuffer.toLong()).toInt()
        }
    }
}
