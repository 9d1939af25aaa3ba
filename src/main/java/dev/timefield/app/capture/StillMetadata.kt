package dev.timefield.app.capture

import dev.timefield.app.engine.Json
import java.util.Locale

/**
 * What provenance a saved still carries: the scan mode, the source mode, the
 * duration, the dimensions — and the preset name when one applied.
 */
data class StillMetadata(
    val appName: String,
    val appVersion: String,
    val scanMode: String,
    val sourceMode: String,
    val durationSeconds: Double,
    val width: Int,
    val height: Int,
    val presetName: String? = null,
) {
    /** The `ImageDescription` EXIF tag: a flat JSON object of the settings. */
    fun descriptionJson(): String {
        // The trailing comma places preset between sourceMode and durationSeconds. A null preset
        // leaves the key out entirely.
        val preset = presetName?.let { "\"preset\":\"${Json.escape(it)}\"," } ?: ""
        // Locale.US with %.3f always gives a dot separator, so 2.5 becomes 2.500 and the JSON
        // stays valid. Width and height go in as unquoted numbers.
        return "{\"app\":\"${Json.escape(appName)}\",\"version\":\"${Json.escape(appVersion)}\"," +
            "\"scanMode\":\"${Json.escape(scanMode)}\",\"sourceMode\":\"${Json.escape(sourceMode)}\"," +
            preset +
            "\"durationSeconds\":${String.format(Locale.US, "%.3f", durationSeconds)}," +
            "\"width\":$width,\"height\":$height}"
    }

    /** The EXIF tags for a saved still: software + description. */
    fun exifValues(): Map<String, String> = mapOf(
        "Software" to "$appName $appVersion",
        "ImageDescription" to descriptionJson(),
    )
}
