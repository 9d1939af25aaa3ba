package dev.timefield.app.camera.offline

import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.stubs.VideoCodecStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipDecoderTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun gray(v: Int) = (0xFF shl 24) or (v * 0x010101)

    private fun red(argb: Int) = argb shr 16 and 0xFF

    @Test fun framesDecodeInAnyOrderWithTheInsetsStripped() {
        val uri = Uri.parse("content://clips/moving")
        // Frame t, pixel (x, y): a gray level that names t, x and y.
        val frames = List(4) { t -> IntArray(32 * 16) { 40 + 30 * t + 3 * (it % 32) + 2 * (it / 32) } .map(::gray).toIntArray() }
        VideoCodecStandIn.registerClip(context, uri, 32, 16, frames)
        ClipDecoder(context, uri, CropInsets(2, 1, 4, 3)).use { dec ->
            assertEquals(listOf(26, 12, 4), listOf(dec.width, dec.height, dec.frameCount))
            // Cropped (5, 4) is source (7, 5); reading backwards reopens the clip.
            for (t in listOf(2, 0, 3, 3, 1)) {
                val px = dec.frameAt(t)
                assertEquals(26 * 12, px.size)
                assertEquals("frame $t", (40 + 30 * t + 3 * 7 + 2 * 5).toDouble(), red(px[4 * 26 + 5]).toDouble(), 3.0)
            }
        }
        // Insets that leave no picture are refused.
        val e = assertThrows(IllegalArgumentException::class.java) { ClipDecoder(context, uri, CropInsets(0, 8, 0, 8)) }
        assertEquals(true, e.message!!.contains("cropInsets") && e.message!!.contains("exceed frame"))
        // A file without a video track is a typed decode failure.
        val none = assertThrows(ClipDecodeException::class.java) { ClipDecoder(context, Uri.parse("content://clips/none")) }
        assertEquals(ClipDecodeException.Reason.NO_VIDEO_TRACK, none.reason)
    }

    @Test fun letterboxIsTheRunOfNearBlackRowsAndColumnsAtEachEdge() {
        val (w, h) = 10 to 8
        // Picture in columns 1..9 and rows 2..4; the bars carry a little noise.
        val frame = IntArray(w * h) { i -> if (i % w >= 1 && i / w in 2..4) gray(120) else gray(20) }
        assertEquals(CropInsets(1, 2, 0, 3), ClipDecoder.detectLetterbox(frame, w, h))
        assertEquals(CropInsets.NONE, ClipDecoder.detectLetterbox(IntArray(w * h) { gray(30) }, w, h))
        // An all-black frame has no picture: its insets cover the frame.
        assertEquals(CropInsets(w, h, w, h), ClipDecoder.detectLetterbox(IntArray(w * h) { gray(0) }, w, h))
    }

    @Test fun yuvConvertsByTheFormatsRangeAndStandard() {
        fun matrix(range: Int?, standard: Int?) = YuvMatrix.forFormat(MediaFormat().apply {
            range?.let { setInteger(MediaFormat.KEY_COLOR_RANGE, it) }
            standard?.let { setInteger(MediaFormat.KEY_COLOR_STANDARD, it) }
        })
        val limited601 = matrix(null, null)
        // Limited range: 16 is black, 235 white, neutral chroma adds no colour.
        assertEquals(0xFF000000.toInt(), limited601.argb(16, 128, 128))
        assertEquals(0xFFFEFEFE.toInt(), limited601.argb(235, 128, 128))
        assertEquals(0xFF000000.toInt(), limited601.argb(0, 128, 128))
        // Full range: 255 is white.
        assertEquals(0xFFFFFFFF.toInt(), matrix(MediaFormat.COLOR_RANGE_FULL, null).argb(255, 128, 128))
        // BT.709 red decodes to pure red only with the BT.709 coefficients.
        val bt709 = matrix(MediaFormat.COLOR_RANGE_LIMITED, MediaFormat.COLOR_STANDARD_BT709)
        assertEquals(0xFFFF0000.toInt(), bt709.argb(63, 102, 240))
        assertNotEquals(0xFFFF0000.toInt(), limited601.argb(63, 102, 240))
    }
}
