package dev.timefield.app.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanSessionTest {
    private val ms = 1_000_000L

    /** Classic sweep from the line x = 0 across the field in one second. */
    private fun classic(policy: CompletionPolicy = CompletionPolicy.STOP) =
        ScanSession(ScanConfig.classicSweepLtr(1_000 * ms, completionPolicy = policy))

    private fun ScanSession.frame(tMs: Long): RenderSnapshot = onFrame(tMs * ms)
    private val ScanSession.snap get() = snapshots.value

    @Test fun scanRunsPausesResumesAndFinishes() {
        val s = classic()
        s.frame(0)
        assertEquals(ScanStatus.IDLE, s.snap.status)
        s.submit(ScanCommand.Start)
        s.frame(0)
        s.frame(250)
        assertEquals(ScanStatus.RUNNING, s.snap.status)
        assertEquals(0.25f, s.snap.progress, 1e-4f)
        assertEquals(0.25f, s.snap.frontS[0], 1e-4f)

        s.submit(ScanCommand.TogglePause)
        s.frame(500); s.frame(750)
        assertEquals(ScanStatus.PAUSED, s.snap.status)
        assertEquals(0.25f, s.snap.progress, 1e-4f)

        // Resume: the paused time is not swept, so the front moves on by one frame's dt only.
        s.submit(ScanCommand.TogglePause)
        s.frame(1_000)
        assertEquals(ScanStatus.RUNNING, s.snap.status)
        assertEquals(0.5f, s.snap.progress, 1e-4f)

        s.frame(1_500)
        val done = s.frame(1_800)
        assertEquals(ScanStatus.DONE, s.snap.status)
        assertEquals(1f, s.snap.progress, 0f)
        assertTrue(done.done)

        s.submit(ScanCommand.Reset)
        s.frame(2_000)
        assertEquals(ScanStatus.IDLE, s.snap.status)
        assertEquals(0f, s.snap.progress, 0f)
        assertEquals(listOf(0f), s.snap.frontS)
    }

    @Test fun startClearsTheCanvasOnceAndFeedsTheRenderer() {
        val s = classic()
        s.submit(ScanCommand.Start)
        val first = s.frame(0)
        val second = s.frame(100)
        assertTrue(first.clearCanvas)
        assertTrue(!second.clearCanvas)
        val u = second.toAccumUniforms()
        assertEquals(second.sweep.prevS, u.prevS[0], 0f)
        assertEquals(0.1f, u.currS[0], 1e-4f)
        assertEquals(second.line.normal, u.normal)
    }

    @Test fun completionPolicyAndModeDecideWhetherTheScanGoesOn() {
        // LOOP_REPEAT restarts the front at its anchor instead of finishing.
        val loop = classic(CompletionPolicy.LOOP_REPEAT)
        loop.submit(ScanCommand.Start)
        loop.frame(0); loop.frame(1_000); loop.frame(1_250)
        assertEquals(ScanStatus.RUNNING, loop.snap.status)
        assertEquals(0.25f, loop.snap.frontS[0], 1e-3f)

        // PING_PONG turns the front back toward the line.
        val pong = classic(CompletionPolicy.PING_PONG)
        pong.submit(ScanCommand.Start)
        pong.frame(0); pong.frame(1_000); pong.frame(1_250)
        assertEquals(ScanStatus.RUNNING, pong.snap.status)
        assertEquals(0.75f, pong.snap.frontS[0], 1e-3f)

        // REVERSE turns the front back once and finishes when it is home again.
        val reverse = classic(CompletionPolicy.REVERSE)
        reverse.submit(ScanCommand.Start)
        reverse.frame(0); reverse.frame(1_000); reverse.frame(1_500)
        assertEquals(0.5f, reverse.snap.frontS[0], 1e-3f)
        reverse.frame(2_000); reverse.frame(2_100)
        assertEquals(ScanStatus.DONE, reverse.snap.status)

        // Continuous sampling never completes.
        val cont = classic()
        cont.submit(ScanCommand.SetContinuous(true))
        cont.submit(ScanCommand.Start)
        cont.frame(0); cont.frame(3_000)
        assertEquals(ScanStatus.RUNNING, cont.snap.status)
        assertEquals(3f, cont.snap.frontS[0], 1e-3f)

        // Dual-sided sweeps one side, then the other, then finishes.
        val dual = ScanSession(ScanConfig.outwardFromVertical(0.5f, 1_000 * ms))
        dual.submit(ScanCommand.SetScanMode(ScanMode.DUAL_SIDED))
        dual.submit(ScanCommand.Start)
        dual.frame(0); dual.frame(1_000)
        assertEquals(ScanStatus.RUNNING, dual.snap.status)
        dual.frame(1_500)
        assertEquals(-0.25f, dual.snap.frontS[0], 1e-3f)
        dual.frame(2_000); dual.frame(2_100)
        assertEquals(ScanStatus.DONE, dual.snap.status)
    }

    @Test fun originLineLandsBeforeTheFramesAdvance() {
        val s = classic()
        s.submit(ScanCommand.Start)
        s.frame(0); s.frame(250)
        // Two anchors in a row collapse to the latest; it applies before this frame's advance.
        s.submit(ScanCommand.SetOriginLine(ScanLine.vertical(0.3f)))
        s.submit(ScanCommand.SetOriginLine(ScanLine.vertical(0.1f)))
        val rs = s.frame(250)
        assertEquals(ScanLine.vertical(0.1f), rs.line)
        assertEquals(ScanLine.vertical(0.1f), s.snap.line)
        // The front keeps its place on the canvas (x = 0.25), re-expressed on the new line.
        assertEquals(0.15f, s.snap.frontS[0], 1e-4f)
    }

    @Test fun lineLfoAndDeviceMotionMoveTheLine() {
        val lfo = LineLfoController()
        lfo.set(LineLfoConfig(driftEnabled = true, driftRateHz = 0.25f, driftDepth = 0.1f))
        val s = ScanSession(ScanConfig.outwardFromVertical(0.5f, 10_000 * ms), lfoSink = lfo)
        s.submit(ScanCommand.Start)
        s.frame(0)
        // 1 s at 0.25 Hz is the sine's peak: the line drifts the full depth along its normal (+x).
        s.frame(1_000)
        assertEquals(0.6f, s.snap.line.origin.x, 1e-4f)

        // Switched off, the next running frame hands the line back to its set pose.
        lfo.set(LineLfoConfig.OFF)
        s.frame(1_100)
        assertEquals(ScanLine.vertical(0.5f), s.snap.line)

        lfo.set(LineLfoConfig(rotateEnabled = true, rotateRateHz = 0.25f, rotateDepth = 0.5f))
        s.frame(2_000) // elapsed 2 s: sine crosses zero, no turn
        assertEquals(ScanLine.vertical(0.5f).tangent.x, s.snap.line.tangent.x, 1e-4f)
        s.frame(3_000) // elapsed 3 s: sine trough, turned by -0.5 rad
        assertEquals(kotlin.math.sin(0.5f), s.snap.line.tangent.x, 1e-4f)

        lfo.set(LineLfoConfig.OFF)
        s.setDeviceMotionSink { DeviceMotionSnapshot(moveTilt = Vec2(0.2f, 0.7f)) }
        s.frame(3_100)
        // Only the tilt's component along the normal moves the line.
        assertEquals(0.7f, s.snap.line.origin.x, 1e-5f)
        assertEquals(0.5f, s.snap.line.origin.y, 1e-5f)
    }
}
