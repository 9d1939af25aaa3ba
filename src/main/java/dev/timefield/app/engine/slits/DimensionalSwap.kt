package dev.timefield.app.engine.slits

/**
 * The X/Y dimension-swap runner.
 *
 * Instead of writing a line from one frame, it gathers one column (or row) from every
 * frame into one *image*. The output frame count becomes the axis length instead of the
 * frame count.
 */
class DimensionalSwap(
    provider: FrameProvider,
    controls: SlitControls,
    memoryProbe: MemoryProbe = RuntimeMemoryProbe,
    memReservedBytes: Long = BatchPlan.DEFAULT_MEM_RESERVED_BYTES,
) : Slitscanner(provider, controls, memoryProbe, memReservedBytes) {
    override fun createBuffer() {
        when (controls.axis) {
            // X: each output image is frames wide and input-height tall, one per input column.
            // Y: each output image is input-width wide and frames tall, one per input row.
            SlitAxis.X -> createBufferWHM(inputFrames, inputHeight, inputWidth)
            // maxBuffer is the axis length, so there are never more buffers than slits.
            SlitAxis.Y -> createBufferWHM(inputWidth, inputFrames, inputHeight)
        }
    }

    override fun determineOutput() {
        // This reads the buffers made by createBuffer, so createBuffer must run first, as setup
        // does.
        batchSize = outputBuffer.size
        framesToRead = inputFrames
        // processFrame has already advanced inputFrame past the last frame when run compares, so a
        // batch is flushed only after all inputFrames frames are read.
        readLastFrame = inputFrames

        // One output frame per column (X) or row (Y) of the input.
        outputFrames =
            when (controls.axis) {
                SlitAxis.X -> inputWidth
                SlitAxis.Y -> inputHeight
            }
        totalBatchCount = BatchPlan(batchSize, outputFrames).totalBatchCount
    }

    override fun processFrame() {
        when (controls.axis) {
            SlitAxis.X -> {
                // Buffers exist only for slits the batch can hold, hence the clamp.
                val batchSlitEnd = minOf(saveCount + batchSize, inputWidth)
                for (x in saveCount until batchSlitEnd) {
                    val output = outputBuffer[x - saveCount]
                    for (y in 0 until inputHeight) {
                        val sourcePixel = inputWidth * y + x
                        // The output is inputFrames wide, so the pixel sits at column inputFrame,
                        // row y. With inputFrames 5, inputFrame 2 and y 3, it is pixel 17.
                        val outputPixel = inputFrame + inputFrames * y
                        output[outputPixel] = currentImage[sourcePixel]
                    }
                }
            }
            SlitAxis.Y -> {
                val batchSlitEnd = minOf(saveCount + batchSize, inputHeight)
                for (y in saveCount until batchSlitEnd) {
                    val output = outputBuffer[y - saveCount]
                    for (x in 0 until inputWidth) {
                        val sourcePixel = inputWidth * y + x
                        // Each input frame fills output row inputFrame, which is inputWidth wide.
                        val outputPixel = inputFrame * inputWidth + x
                        output[outputPixel] = currentImage[sourcePixel]
                    }
                }
            }
        }
        inputFrame++
    }

    /**
     * Every batch reads all input frames again, so the reader restarts at frame zero.
     */
    override fun nextBatch() {
        // saveFrames has already advanced saveCount, so the next pass writes the slits that
        // follow.
        batchCount++
        inputFrame = 0
    }
}
