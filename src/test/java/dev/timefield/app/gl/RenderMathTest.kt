package dev.timefield.app.gl

import dev.timefield.app.engine.CompositeMode
import dev.timefield.app.engine.FrontSweep
import dev.timefield.app.engine.RenderSnapshot
import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.ScanMode
import dev.timefield.app.engine.ScanStatus
import dev.timefield.app.engine.SlitShape
import dev.timefield.app.engine.SourceMode
import dev.timefield.app.engine.Vec2
import dev.timefield.app.engine.Waveform
import dev.timefield.app.engine.WedgeDescriptor
import dev.timefield.app.engine.slits.SlitDirection
import dev.timefield.app.engine.swap.MeltDelayMath
import dev.timefield.app.engine.swap.MeltTouchController
import dev.timefield.app.engine.swap.SwapDelayModel
import dev.timefield.app.engine.toAccumUniforms
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RenderMathTest {
    /** The usual SurfaceTexture matrix: rows flipped, v -> 1 - v. */
    private val rowFlip = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)

    private fun apply(m: FloatArray, u: Float, v: Float) =
        floatArrayOf(m[0] * u + m[4] * v + m[12], m[1] * u + m[5] * v + m[13])

    private fun cam(tex: FloatArray, rotation: Int, mirrored: Boolean) =
        FloatArray(16).also { TransformMatrices.composeCam(it, FloatArray(16), tex, rotation, mirrored) }

    @Test fun cameraMatrixSamplesTheBufferPixelThatLandsUpright() {
        // A buffer turned 90° clockwise to upright: the upright top-left comes from the buffer's
        // bottom-left, i.e. texture (0, 0) before the row flip.
        val m = cam(Shaders.IDENTITY_16, 90, mirrored = false)
        assertArrayEquals(floatArrayOf(0f, 0f), apply(m, 0f, 1f), 1e-6f)
        assertArrayEquals(floatArrayOf(1f, 0f), apply(m, 0f, 0f), 1e-6f)
        // Mirrored, the upright top-left shows what the unmirrored top-right would.
        val mm = cam(Shaders.IDENTITY_16, 90, mirrored = true)
        assertArrayEquals(apply(m, 1f, 1f), apply(mm, 0f, 1f), 1e-6f)
        // The texture matrix acts last: with the row flip, v is turned over after the rotation.
        assertArrayEquals(floatArrayOf(0f, 1f), apply(cam(rowFlip, 90, false), 0f, 1f), 1e-6f)
        // No rotation, no mirror: the texture matrix as it is.
        assertArrayEquals(rowFlip, cam(rowFlip, 0, false), 0f)
    }

    @Test fun decomposeReadsBackTheOrientationOnTopOfTheRowFlip() {
        for (rotation in listOf(0, 90, 180, 270)) for (mirrored in listOf(false, true)) {
            assertEquals(
                TransformMatrices.TexOrientation(rotation, mirrored),
                TransformMatrices.decompose(cam(rowFlip, rotation, mirrored)),
            )
        }
        // -90 is the same quarter turn as 270.
        assertEquals(TransformMatrices.TexOrientation(270, false), TransformMatrices.decompose(cam(rowFlip, -90, false)))
        // A frame-less SurfaceTexture reports zeros: no orientation.
        assertEquals(TransformMatrices.TexOrientation(0, false), TransformMatrices.decompose(FloatArray(16)))
    }

    @Test fun letterboxFitsTheCanvasInsideTheSurface() {
        // Wider surface: pillarbox; taller surface: letterbox; same aspect: fill.
        assertEquals(0.5f to 1f, LetterboxMath.scale(1000, 1000, 2000, 1000))
        assertEquals(1f to 0.5f, LetterboxMath.scale(1000, 1000, 1000, 2000))
        assertEquals(1f to 1f, LetterboxMath.scale(1080, 1920, 540, 960))
    }

    @Test fun liveSwapRingDepthFollowsTheMemoryBudgetWithinItsCaps() {
        // The processor keeps the ring between 2 and 48 layers of the (capped) source size.
        fun layers(w: Int, h: Int) = SwapDelayModel.layersForBudget(w, h).coerceIn(2, 48)
        assertEquals(48, layers(540, 960))
        assertEquals(12, layers(1920, 1080))
        assertEquals(2, layers(8192, 8192))
        // The melt reads that ring: a full-strength gradient never reaches past its oldest layer.
        val melt = MeltTouchController().apply {
            configureRing(12)
            setConfig(SlitDirection.DOWN, sliceSize = 0.1f, offsetPerSlice = 2f)
        }
        val u = melt.snapshot(0L)!!
        assertEquals(12, u.ringSize)
        val bottom = MeltDelayMath.sliceLayers(u, Vec2(0.5f, 0.99f), head = 3)
        assertEquals(Math.floorMod(3 - 11, 12), bottom.nearLayer)
        assertEquals(0f, bottom.weight)
    }

    private val line = ScanLine.vertical(0.5f)
    private val wave = SlitShape.Wave(Waveform.TRIANGLE, depth = 0.1f, spatialFreq = 4f, phase = 0.25f, mirrored = true)

    private fun snapshot(fronts: List<FrontSweep>, continuous: Boolean, sourceMode: SourceMode) = RenderSnapshot(
        line = line, fronts = fronts, scanMode = ScanMode.OUTWARD, sourceMode = sourceMode,
        sourceOffsetS = 0.1f, slitWidth = 0.02f, clearCanvas = false, status = ScanStatus.RUNNING, done = false,
        compositeMode = CompositeMode.DARKEN, continuous = continuous, prevShape = SlitShape.None, currShape = wave,
    )

    @Test fun accumulationUniformsCarryFrontsSourcesAndShape() {
        val u = snapshot(listOf(FrontSweep(0.1f, 0.3f, 1f, 0.5f, false)), continuous = false, SourceMode.SPLIT)
            .toAccumUniforms()
        assertEquals(1, u.frontCount)
        assertEquals(listOf(0.1f, 0f), u.prevS)
        assertEquals(listOf(0.3f, 0f), u.currS)
        // SPLIT reads half a slit ahead of the shared offset along the front's direction.
        assertEquals(0.11f, u.sourceS[0], 1e-6f)
        assertEquals(listOf(0, 0), u.frontSide)
        assertEquals(3, u.compositeMode)
        assertEquals(line.normal, u.normal)
        // No wedge: the old line is the current one.
        assertEquals(false, u.wedgeActive)
        assertEquals(line.origin, u.oldOrigin)
        assertEquals(-1, u.prevWaveform)
        assertEquals(listOf(1, 0.1f, 4f, 0.25f, 1), listOf(u.currWaveform, u.currDepth, u.currSpatialFreq, u.currPhase, u.currMirrored))
    }

    @Test fun continuousTwoFrontScanWrapsEachFrontOnItsOwnHalfRing() {
        val old = ScanLine(Vec2(0.4f, 0.5f), Vec2(0f, 1f))
        val u = snapshot(
            listOf(FrontSweep(0.6f, 0.7f, 1f, 0f, false), FrontSweep(-0.5f, -0.6f, -1f, 0f, false)),
            continuous = true, SourceMode.MIRRORED,
        ).copy(wedge = WedgeDescriptor(old, listOf(0.2f, -0.2f, 0.9f))).toAccumUniforms()
        // The vertical centre line reaches 0.5 either way: + fronts wrap into [0, 0.5), - into [-0.5, 0).
        assertEquals(0.1f, u.prevS[0], 1e-6f)
        assertEquals(0.2f, u.currS[0], 1e-6f)
        assertEquals(-0.1f, u.currS[1], 1e-6f)
        assertEquals(listOf(1, -1), u.frontSide)
        assertEquals(listOf(0.1f, 0.1f), u.sourceS)
        assertEquals(true, u.wedgeActive)
        assertEquals(old.origin, u.oldOrigin)
        assertEquals(listOf(0.2f, -0.2f), u.wedgeOldS)
        // The ring seam cannot carry a shaped slit: the wave is flattened.
        assertEquals(-1, u.currWaveform)
        assertEquals(0f, u.currDepth)
    }
}
