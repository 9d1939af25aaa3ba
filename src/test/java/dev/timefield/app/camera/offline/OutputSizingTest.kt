package dev.timefield.app.camera.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OutputSizingTest {
    @Test fun fillTakesTheSourceSizeRoundedDownToEven() {
        val s = OutputSizing.compute(OutputSize.FILL, 300, 1080, 1081, 721)
        assertEquals(ScaledFrame(1080, 720, 0, 0, 1080, 720), s)
        // A native shape equal to the source needs no scaling at all.
        assertTrue(OutputSizing.compute(OutputSize.FILL, 32, 16, 32, 16).isNoOp(32, 16))
        assertFalse(s.isNoOp(300, 1080))
    }

    @Test fun fitLetterboxesTheNativeShapeCentredInTheSourceSize() {
        // Square content in a 2:1 frame: bars left and right.
        assertEquals(ScaledFrame(32, 16, 8, 0, 16, 16), OutputSizing.compute(OutputSize.FIT, 16, 16, 32, 16))
        // Wide content in a square frame: bars top and bottom, content height even.
        assertEquals(ScaledFrame(40, 40, 0, 18, 40, 4), OutputSizing.compute(OutputSize.FIT, 100, 10, 40, 40))
        // Content never shrinks below 2 px.
        assertEquals(2, OutputSizing.compute(OutputSize.FIT, 1000, 1, 40, 40).destHeight)
    }

    @Test fun nativeKeepsTheNativeShapeOnA1080LongEdge() {
        assertEquals(ScaledFrame(1080, 608, 0, 0, 1080, 608), OutputSizing.compute(OutputSize.NATIVE, 1920, 1080, 64, 48))
        assertEquals(ScaledFrame(608, 1080, 0, 0, 608, 1080), OutputSizing.compute(OutputSize.NATIVE, 1080, 1920, 64, 48))
        assertEquals(ScaledFrame(1080, 1080, 0, 0, 1080, 1080), OutputSizing.compute(OutputSize.NATIVE, 16, 16, 64, 48))
    }

    @Test fun emptyDimensionsAreRejected() {
        assertThrows(IllegalArgumentException::class.java) { OutputSizing.compute(OutputSize.FIT, 0, 16, 32, 16) }
        assertThrows(IllegalArgumentException::class.java) { OutputSizing.compute(OutputSize.FILL, 16, 16, 32, 0) }
    }
}
