package dev.timefield.app.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Records the phone microphone to a 16-bit mono PCM file in the app cache.
 *
 * The mic is read on a dedicated blocking thread and streamed straight to disk, so a long
 * capture never sits in a RAM buffer.
 */
class MicPcmRecorder {

    /** A finished capture: the on-disk raw PCM and the parameters needed to read it back. */
    class Result(
        val pcmFile: File,
        val sampleRate: Int,
        val channelCount: Int,
    )

    private var thread: Thread? = null
    private var record: AudioRecord? = null
    private var file: File? = null
    @Volatile private var running = false
    private var sampleRate = 0

    /**
     * Start capturing. Requires [Manifest.permission.RECORD_AUDIO]. Throws [SecurityException] if
     * the permission is missing and [IllegalStateException] if the mic can't be opened at a usable
     * format on this device.
     */
    @SuppressLint("MissingPermission") // permission is checked below
    @Throws(FileNotFoundException::class)
    fun start(context: Context) {
        // Checked before anything is allocated, so a denial leaves no AudioRecord or file behind.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("RECORD_AUDIO not granted")
        }

        val sr = SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the rate or format is unsupported.
        if (minBuf <= 0) throw IllegalStateException("unsupported mic format ($minBuf)")

        // AudioSource.MIC = the built-in microphone.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sr,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf.coerceAtLeast(sr), // ≥ ~0.5s of PCM
        )
        // The constructor does not throw on failure, so the state is checked and the native
        // recorder released here.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("AudioRecord failed to initialize")
        }

        // FileOutputStream throws FileNotFoundException if the file can't be created, and the
        // recorder is then released before it is rethrown; the timestamp keeps captures from
        // overwriting each other.
        val f = File(context.cacheDir, "timefield-mic-${System.currentTimeMillis()}.pcm")
        val out = runCatching { DataOutputStream(BufferedOutputStream(FileOutputStream(f))) }
            .onFailure { rec.release() }.getOrThrow()

        record = rec
        file = f
        sampleRate = sr
        rec.startRecording()
        // Set before the thread starts so the read loop doesn't exit at once.
        running = true

        thread = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            // 1024 shorts is about 23 ms of audio at 44100 Hz.
            val buf = ShortArray(1024) // 2 KB read buffer
            try {
                while (running) {
                    // Blocks until samples arrive; negative results are error codes and write
                    // nothing.
                    val n = rec.read(buf, 0, buf.size)
                    // writeShort is big-endian, so the file holds 2 bytes per sample: one second
                    // is 88200 bytes.
                    if (n > 0) for (i in 0 until n) out.writeShort(buf[i].toInt())
                }
            } catch (t: Throwable) {
                Log.e(TAG, "mic read failed", t)
            } finally {
                // Only the reader thread closes the stream, so stop() never closes it from another
                // thread.
                runCatching { out.flush(); out.close() }
            }
        }.apply { name = "timefield-mic"; start() }
    }

    /**
     * Stop capturing and return the file reference, or `null` if nothing was recorded. The file is left
     * in the cache directory — the caller is responsible for reading it and, ultimately, deleting it.
     */
    fun stop(): Result? {
        // Volatile, so the read loop sees this and leaves after its current read.
        running = false
        try {
            // Waits up to 2 s for the loop to exit and flush before the recorder is stopped.
            thread?.join(2000) // let the read loop drain and close the stream
        } catch (e: InterruptedException) {
        }
        thread = null
        runCatching { record?.stop() }
        record?.release()
        record = null

        val f = file
        file = null
        // A zero-length capture is deleted and reported as null, so callers never get an empty
        // file.
        return if (f != null && f.length() > 0) {
            Result(f, sampleRate, CHANNELS)
        } else {
            f?.delete()
            null
        }
    }

    private companion object {
        const val TAG = "TimefieldMic"
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 1
    }
}
