package dev.timefield.app.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import dev.timefield.app.audio.dsp.LiveColumnSource
import dev.timefield.app.engine.ScanController
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.sonify.LiveColumnSampler
import dev.timefield.app.sonify.ScoreTapeRing

/** Background-thread analyzer: when [session] is RUNNING, samples the current frame into the live
 *  amp/pan arrays via [sampler], publishes them to [liveColumnSource] and appends the column
 *  colours to [tape]. ALWAYS closes [image] (try/finally) — a leaked frame stalls the analysis
 *  pipeline.
 *
 *  [mirrorState] is the shared front-camera-mirror state, read here on the analysis thread.
 */
class LiveSonifyAnalyzer(
    private val session: ScanController,
    private val mirrorState: MirrorState,
    private val sampler: LiveColumnSampler,
    private val liveColumnSource: LiveColumnSource,
    /** Append-only ring. The sampler fills [rgbScratch]/[inBoundsScratch] alongside amp/pan,
     *  and both are appended to it per frame. */
    private val tape: ScoreTapeRing,
) : ImageAnalysis.Analyzer {

    /** Reused across frames — sized to the sampler's width n. */
    private val ampScratch = FloatArray(sampler.n)
    private val panScratch = FloatArray(sampler.n)
    /**
     * Three floats per column: n columns give 3n.
     */
    private val rgbScratch = FloatArray(sampler.n * 3)
    private val inBoundsScratch = BooleanArray(sampler.n)

    override fun analyze(image: ImageProxy) {
        try {
            // Only sample while the scan is running.
            val snapshot = session.snapshots.value
            // The early return still runs the finally block, so skipped frames are closed too.
            if (snapshot.status != ScanStatus.RUNNING) return
            // The planes are copied out before sampling.
            val planes = image.toYuvPlanes()
            sampler.fill(
                snapshot.line, snapshot.sourceOffsetS, snapshot.slitWidth, planes,
                image.imageInfo.rotationDegrees, mirrorState.mirrored, ampScratch, panScratch,
                rgbScratch, inBoundsScratch,
            )
            // publish and append run only after fill completes, so all three use the same frame.
            liveColumnSource.publish(ampScratch, panScratch)
            tape.append(rgbScratch, inBoundsScratch)
        } finally {
            image.close()
        }
    }
}
