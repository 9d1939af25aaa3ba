package dev.timefield.app.overlay

import dev.timefield.app.engine.ScanLine
import dev.timefield.app.engine.Vec2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LineGestureTest {
    // A 100×200 px view whose content fills it: engine (0,0) is the bottom-left corner.
    private val t = OverlayTransform(100f, 200f, 100f, 200f)
    private val mid = ScanLine.vertical(0.5f)

    private fun assertVec(want: Vec2, got: Vec2) {
        assertEquals(want.x, got.x, 1e-4f); assertEquals(want.y, got.y, 1e-4f)
    }

    @Test fun touchesNearTheDrawnLineHitIt() {
        val seg = LineHitTest.screenSegment(ScanLine(Vec2(0.5f, 0.5f), Vec2(0.6f, 0.8f)), t)!!
        // The tilted line is clipped to the content rect: it leaves through the top and bottom edges.
        assertEquals(0f, minOf(seg.first.y, seg.second.y), 1e-3f)
        assertEquals(200f, maxOf(seg.first.y, seg.second.y), 1e-3f)
        assertTrue(LineHitTest.hits(Vec2(55f, 100f), mid, t, 10f))
        assertFalse(LineHitTest.hits(Vec2(70f, 100f), mid, t, 10f))
        // Beyond the segment's end the distance is to the end point.
        assertFalse(LineHitTest.hits(Vec2(50f, 215f), mid, t, 10f))
        assertNull(LineHitTest.screenSegment(ScanLine.vertical(2f), t))

        assertEquals(SurfaceGestureOwner.LINE, GestureRouter.routeDown(Vec2(58f, 9f), mid, t, false, false, 10f, 4f))
        // While scanning the narrower band applies, and a locked line is never grabbed.
        assertEquals(SurfaceGestureOwner.CAMERA, GestureRouter.routeDown(Vec2(58f, 9f), mid, t, true, false, 10f, 4f))
        assertEquals(SurfaceGestureOwner.CAMERA, GestureRouter.routeDown(Vec2(50f, 9f), mid, t, false, true, 10f, 4f))
    }

    @Test fun dragMovesTheLineAndClampsItToTheCanvas() {
        val g = LineGestureSession(mid, t)
        g.onPointers(listOf(Vec2(50f, 100f)))
        // 30 px right and 40 px up on screen is +0.3 x and +0.2 y in engine units.
        assertVec(Vec2(0.8f, 0.7f), g.onPointers(listOf(Vec2(80f, 60f))).origin)
        assertVec(Vec2(1f, 0.5f), g.onPointers(listOf(Vec2(500f, 100f))).origin)
        // Overshoot past the edge is not kept: coming back returns the line to where it started.
        assertVec(Vec2(0.5f, 0.5f), g.onPointers(listOf(Vec2(50f, 100f))).origin)
        assertEquals(mid.tangent, g.line.tangent)
    }

    @Test fun twoFingerTwistRotatesTheLineWithAngleSnap() {
        // Two fingers about a fixed centroid, turned by [deg] on screen.
        fun fingers(deg: Float): List<Vec2> {
            val a = Math.toRadians(deg.toDouble()).toFloat()
            return listOf(Vec2(50f - 50f * cos(a), 100f - 50f * sin(a)), Vec2(50f + 50f * cos(a), 100f + 50f * sin(a)))
        }
        for ((twist, screenDeg) in listOf(44f to -45f, 40f to -50f)) {
            val g = LineGestureSession(mid, t)
            g.onPointers(fingers(0f))
            val line = g.onPointers(fingers(twist))
            // The line points up on screen (-90°); 44° of twist lands within 3° of -45° and snaps.
            val s = Math.toRadians(screenDeg.toDouble())
            val e = Vec2((cos(s) / 100).toFloat(), (-sin(s) / 200).toFloat())
            assertVec(e * (1f / sqrt(e.x * e.x + e.y * e.y)), line.tangent)
            assertVec(mid.origin, line.origin)
        }
        assertEquals(4f, PinchZoom.updateRatio(3f, 2f, 1f, 4f), 0f)
        assertEquals(3f, PinchZoom.updateRatio(3f, Float.NaN, 1f, 4f), 0f)
    }
}
