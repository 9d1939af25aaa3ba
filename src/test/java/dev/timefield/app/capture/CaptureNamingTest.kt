package dev.timefield.app.capture

import dev.timefield.app.engine.Json
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CaptureNamingTest {
    @Test
    fun filenamesUseTheLocalOffsetAcrossDateLines() {
        assertEquals("timefield-19700101-010000.jpg", StillFilenames.name(0L, 3_600_000, StillFormat.JPEG))
        assertEquals("timefield-19691231-233000.png", StillFilenames.name(0L, -1_800_000, StillFormat.PNG))
        assertEquals("timefield-20240229-235959.wav", SoundFilenames.name(1_709_251_199_000L, 0))
    }

    @Test
    fun metadataJsonEscapesTextAndKeepsADotDecimalInAnyLocale() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val meta = StillMetadata("Time\"field", "1.0\\beta", "CLASSIC", "CAM\nERA", 2.5, 640, 480, "a\tb")
            val json = Json.parse(meta.descriptionJson()) as Map<*, *>
            assertEquals(
                mapOf(
                    "app" to "Time\"field", "version" to "1.0\\beta", "scanMode" to "CLASSIC",
                    "sourceMode" to "CAM\nERA", "preset" to "a\tb", "durationSeconds" to 2.5,
                    "width" to 640.0, "height" to 480.0,
                ),
                json,
            )
            val bare = meta.copy(presetName = null)
            assertFalse((Json.parse(bare.descriptionJson()) as Map<*, *>).containsKey("preset"))
            assertEquals("Time\"field 1.0\\beta", bare.exifValues()["Software"])
            assertEquals(bare.descriptionJson(), bare.exifValues()["ImageDescription"])
        } finally {
            Locale.setDefault(saved)
        }
    }
}
