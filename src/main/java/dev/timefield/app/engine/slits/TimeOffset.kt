package dev.timefield.app.engine.slits

import kotlin.math.max
import kotlin.math.min

//TimeOffset for Slitscan Algorithm

class TimeOffset(provider: FrameProvider, controls: SlitControls, memoryProbe: MemoryProbe = RuntimeMemoryProbe, memReservedBytes: Long = BatchPlan.DEFAULT_MEM_RESERVED_BYTES) :
    Slitscanner(provider, controls, memoryProbe, memReservedBytes) {

    override fun createBuffer() {
        createBufferWHM(inputWidth, inputHeight, inputFrames) //create the buffer
    }

    override fun determineOutput() {
        // A batch covers as many output frames as the output buffer holds, so one pass of reads
        // fills every buffer slot once.
        batchSize = outputBuffer.size
        readLastFrame = batchSize
        framesToRead = batchSize
        outputFrames = inputFrames
        totalBatchCount = BatchPlan(batchSize, outputFrames).totalBatchCount
    }

    /**
     * Copies column x (or row y) of the current input frame into output frame
     * inputFrame + x - saveCount (or + y), limited to the frames of this batch.
     * With invertEffect the column or row is mirrored.
     */
    override fun processFrame() {
        val axis = controls.axis
        when (axis) {
            SlitAxis.X -> {
                // The target index inputFrame + x - saveCount must not be negative, so x starts at
                // saveCount - inputFrame. With saveCount 100 and inputFrame 90, x starts at 10 and
                // the first target is 0.
                val minX = max(0, saveCount - inputFrame)
                // This keeps inputFrame + x below readLastFrame and x inside the frame width.
                val maxX = min(readLastFrame - inputFrame, inputWidth)
                for (x in minX until maxX) {
                    val target = inputFrame + x - saveCount
                    val buffer = outputBuffer[target]
                    for (y in 0 until inputHeight) {
                        val idx =
                        if (controls.invertEffect) inputWidth - 1 - x + inputWidth * y
                        else inputWidth * y + x
                        buffer[idx] = currentImage[idx]
                    }
                }
            }
            SlitAxis.Y -> {
                val minY = max(0, saveCount - inputFrame)
                val maxY = min(readLastFrame - inputFrame, inputHeight)
                for (y in minY until maxY) {
                    val target = inputFrame + y - saveCount
                    val buffer = outputBuffer[target]
                    for (x in 0 until inputWidth) {
                        val idx =
                            if (controls.invertEffect) (inputHeight - 1 - y) * inputWidth + x
                            else inputWidth * y + x
                        buffer[idx] = currentImage[idx]
                    }
                }
            }
        }
        // The slice range above depends on inputFrame, so it advances once per processed input
        // frame.
        inputFrame += 1

    }
    
    override fun nextBatch() {
        batchCount++

        /* Advance the batch window, clamped to the last input frame */
        readLastFrame += batchSize
        if (readLastFrame > inputFrames) {readLastFrame = inputFrames}
        // The read window starts one slit count (columns for X, rows for Y) + batchSize frames
        // before readLastFrame, floored at 0. With readLastFrame 300, 100 slits and batchSize 50, it
        // starts at 150.
        val slits = if (controls.axis == SlitAxis.X) inputWidth else inputHeight
        readFirstFrame = max (0, readLastFrame - slits - batchSize)
        inputFrame = readFirstFrame
        framesToRead = readLastFrame - readFirstFrame
    }
}
