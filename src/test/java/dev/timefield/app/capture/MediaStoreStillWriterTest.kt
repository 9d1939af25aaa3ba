package dev.timefield.app.capture

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import dev.timefield.app.stubs.LegacyMediaStoreStandIn
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaStoreStillWriterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val meta = StillMetadata("Timefield", "1.0", "CLASSIC", "CAMERA", 2.5, W, H, "Warm \"glow\"")

    /**
     * A canvas as the GL readback gives it, bottom row first: buffer rows below H/2 green, the rest
     * purple, alpha left at 0. Returns it with the upright, opaque pixels expected in the file.
     * (Both colours read the same with red and blue swapped, as the host's bitmaps store them.)
     */
    private fun canvas(): Pair<CapturedCanvas, IntArray> {
        val rgba = ByteArray(W * H * 4)
        val expected = IntArray(W * H)
        for (y in 0 until H) for (x in 0 until W) {
            val green = y < H / 2
            val i = (y * W + x) * 4
            rgba[i] = if (green) 0 else 200.toByte()
            rgba[i + 1] = if (green) -1 else 40
            rgba[i + 2] = rgba[i]
            expected[(H - 1 - y) * W + x] = if (green) 0xFF00FF00.toInt() else 0xFFC828C8.toInt()
        }
        return CapturedCanvas(W, H, rgba) to expected
    }

    private fun save(format: StillFormat, sdkInt: Int = Build.VERSION.SDK_INT): Pair<Result<String>, IntArray> {
        val (c, expected) = canvas()
        val writer: StillWriter = MediaStoreStillWriter(context, sdkInt)
        return runBlocking { writer.write(c, format, meta) } to expected
    }

    private fun decode(uri: Uri): Bitmap =
        context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

    /** Checks the size and every channel of the pixels [margin] rows or more off the colour edge. */
    private fun assertPixels(bmp: Bitmap, expected: IntArray, tolerance: Int, margin: Int = 0) {
        assertEquals(W, bmp.width)
        assertEquals(H, bmp.height)
        for (y in 0 until H) for (x in 0 until W) {
            if (y in H / 2 - margin until H / 2 + margin) continue
            val got = bmp.getPixel(x, y)
            for (shift in intArrayOf(0, 8, 16, 24)) {
                val d = abs((got ushr shift and 0xFF) - (expected[y * W + x] ushr shift and 0xFF))
                assertTrue("pixel $x,$y channel $shift off by $d", d <= tolerance)
            }
        }
    }

    private fun column(uri: Uri, name: String): String =
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(name))
        }

    @Test
    fun pngIsSavedUprightAndLossless() {
        val (result, expected) = save(StillFormat.PNG)
        val uri = Uri.parse(result.getOrThrow())
        assertPixels(decode(uri), expected, 0)
        assertTrue(column(uri, MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("timefield-\\d{8}-\\d{6}\\.png")))
        assertEquals("Pictures/Timefield", column(uri, MediaStore.Images.Media.RELATIVE_PATH))
    }

    /**
     * Written by the API 28 path, registered in a stand-in of that MediaStore: on this host
     * ExifInterface cannot rewrite a JPEG through a file descriptor (the API 29+ path), only
     * through a file path.
     */
    @Test
    fun jpegIsSavedUprightWithItsMetadataInExif() {
        val denied = save(StillFormat.JPEG, Build.VERSION_CODES.P).first
        assertEquals("Storage permission required", denied.exceptionOrNull()?.message)

        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(LegacyMediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val (result, expected) = save(StillFormat.JPEG, Build.VERSION_CODES.P)
        val file = File(column(Uri.parse(result.getOrThrow()), MediaStore.MediaColumns.DATA))
        assertTrue(file.name.matches(Regex("timefield-\\d{8}-\\d{6}\\.jpg")))
        assertEquals("Timefield", file.parentFile!!.name)
        // Away from the colour edge, which chroma upsampling blurs, the JPEG stays close.
        assertPixels(BitmapFactory.decodeFile(file.path), expected, 12, margin = 4)
        val exif = ExifInterface(file.path)
        assertEquals(meta.descriptionJson(), exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        assertEquals("Timefield 1.0", exif.getAttribute(ExifInterface.TAG_SOFTWARE))
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)!!.matches(Regex("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    private companion object {
        const val W = 32
        const val H = 32
    }
}
