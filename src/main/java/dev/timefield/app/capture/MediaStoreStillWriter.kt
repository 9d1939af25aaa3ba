/*
 * Turns a captured RGBA frame into a gallery image and returns its content Uri string inside a
 * Result. write first fixes the pixel buffer in place, copies it into a bitmap and builds a
 * timestamped file name. It then picks the MediaStore pending-row path or the plain-file path by
 * the injected sdkInt, and recycles the bitmap either way. Both paths use compress for encoding
 * and applyExif for JPEG metadata. If a later step throws, the path deletes the row or file it
 * created and rethrows.
 */
package dev.timefield.app.capture

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Persists a still to the public `Pictures/Timefield` gallery folder.
 * API 29+ uses scoped storage (no runtime permission, `IS_PENDING`
 * flow); ≤28 writes via File API and requires WRITE_EXTERNAL_STORAGE.
 *
 * The frame is flipped and alpha-forced, expanded to an ARGB_8888
 * bitmap and compressed. JPEG additionally records the metadata into
 * EXIF.
 */
class MediaStoreStillWriter(
    private val context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) : StillWriter {

    /**
     * runCatching turns every exception thrown below into a failed Result, including those from
     * check and error. The caller's rgba buffer is changed in place, so writing the same canvas a
     * second time would flip it back upside down.
     */
    override suspend fun write(
        canvas: CapturedCanvas,
        format: StillFormat,
        meta: StillMetadata,
    ): Result<String> = runCatching {
        // Make the image upright and opaque before encoding.
        PixelOps.flipRowsInPlace(canvas.rgba, canvas.width, canvas.height)
        PixelOps.forceOpaque(canvas.rgba)

        val bmp = Bitmap.createBitmap(
            canvas.width, canvas.height, Bitmap.Config.ARGB_8888,
        )
        // copyPixelsFromBuffer copies raw bytes, so rgba must hold at least width * height * 4
        // bytes; for example, 1920x1080 needs 8,294,400.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(canvas.rgba))
        // One timestamp feeds the file name, DATE_ADDED, DATE_TAKEN and the EXIF date, so they all
        // agree.
        val nowMillis = System.currentTimeMillis()
        // getOffset(nowMillis) gives the zone offset at that instant, so daylight saving in effect
        // at capture time is included.
        val name = StillFilenames.name(
            epochMillis = nowMillis,
            zoneOffsetMillis = TimeZone.getDefault().getOffset(nowMillis),
            format = format,
        )
        try {
            if (sdkInt >= Build.VERSION_CODES.Q) {
                writeModern(bmp, name, nowMillis, format, meta)
            } else {
                writeLegacy(bmp, name, nowMillis, format, meta)
            }
        } finally {
            // Frees the bitmap's pixel memory whether the write succeeded or threw; bmp is
            // unusable afterwards.
            bmp.recycle()
        }
    }

    private fun compress(bmp: Bitmap, format: StillFormat, out: OutputStream) {
        // JPEG is lossy at quality 95, while PNG is lossless, so its quality value does not change
        // the output.
        val (cf, q) = when (format) {
            StillFormat.JPEG -> Bitmap.CompressFormat.JPEG to 95
            StillFormat.PNG -> Bitmap.CompressFormat.PNG to 100
        }
        // compress reports failure by returning false, so check turns that into an exception, and
        // the caller's catch block then removes the partial entry.
        check(bmp.compress(cf, q, out)) { "Bitmap compress failed" }
    }

    private fun writeModern(
        bmp: Bitmap,
        name: String,
        nowMillis: Long,
        format: StillFormat,
        meta: StillMetadata,
    ): String {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, format.mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Timefield")
            put(MediaStore.Images.Media.IS_PENDING, 1) // atomic until complete
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds; for example, 12,345
            // ms becomes 12 s.
            put(MediaStore.Images.Media.DATE_ADDED, nowMillis / 1000)
            put(MediaStore.Images.Media.DATE_TAKEN, nowMillis)
        }
        val uri = resolver.insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            values,
        ) ?: error("MediaStore insert failed")
        return try {
            // use closes the stream even if compress throws, before the catch block deletes the
            // row.
            resolver.openOutputStream(uri)?.use { out -> compress(bmp, format, out) }
                ?: error("openOutputStream returned null")
            if (format == StillFormat.JPEG) writeExif(resolver, uri, meta, nowMillis)
            // After clear, the update sends only IS_PENDING, and the row is published only after
            // the pixels and EXIF are written.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri.toString()
        } catch (t: Throwable) {
            resolver.delete(uri, null, null) // don't leave a dangling pending row
            throw t
        }
    }

    private fun writeLegacy(
        bmp: Bitmap,
        name: String,
        nowMillis: Long,
        format: StillFormat,
        meta: StillMetadata,
    ): String {
        check(
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED,
        ) { "Storage permission required" }
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Timefield",
        )
        // mkdirs runs only when the folder is missing; if it cannot be created, no file is
        // touched.
        check(dir.isDirectory || dir.mkdirs()) { "Cannot create $dir" }
        val out = File(dir, name)
        return try {
            // outputStream truncates any existing file with the same name.
            out.outputStream().use { compress(bmp, format, it) }
            if (format == StillFormat.JPEG) {
                val exif = ExifInterface(out.absolutePath)
                applyExif(exif, meta, nowMillis)
            }
            // Registration happens only after the file and its EXIF are complete, and DATA points
            // MediaStore at the path.
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, out.absolutePath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
            ) ?: error("MediaStore registration failed")
            uri.toString()
        } catch (t: Throwable) {
            // A failure in EXIF writing or registration deletes the file, so no unregistered image
            // is left behind.
            out.delete()
            throw t
        }
    }

    private fun writeExif(
        resolver: ContentResolver,
        uri: android.net.Uri,
        meta: StillMetadata,
        nowMillis: Long,
    ) {
        // The descriptor is opened read-write because ExifInterface reads the existing JPEG and
        // rewrites it through the same descriptor.
        resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
            applyExif(ExifInterface(pfd.fileDescriptor), meta, nowMillis)
        } ?: error("openFileDescriptor returned null")
    }

    /**
     * Writes [StillMetadata.exifValues] plus a locale-stable DateTimeOriginal,
     * then saves the attributes.
     */
    private fun applyExif(exif: ExifInterface, meta: StillMetadata, nowMillis: Long) {
        // DATETIME_ORIGINAL is set after the metadata values, so it overrides that tag if
        // exifValues also supplies it. Locale.US keeps the digits ASCII.
        for ((tag, value) in meta.exifValues()) exif.setAttribute(tag, value)
        exif.setAttribute(
            ExifInterface.TAG_DATETIME_ORIGINAL,
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(nowMillis)),
        )
        // Nothing is written to the file until saveAttributes runs.
        exif.saveAttributes()
    }
}
