package dev.timefield.app.capture

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

/**
 * Filename scheme for saved stills: `timefield-<yyyyMMdd>-<HHmmss>.<ext>`, formatted
 * in the given UTC offset. No epoch, no milliseconds.
 */
internal object StillFilenames {
    fun name(epochMillis: Long, zoneOffsetMillis: Int, format: StillFormat): String {
        val t = Instant.ofEpochMilli(epochMillis)
            .atOffset(ZoneOffset.ofTotalSeconds(zoneOffsetMillis / 1000))
        // Locale.US keeps the digits ASCII on any device locale. Two captures in the same second
        // get the same name.
        return "timefield-%04d%02d%02d-%02d%02d%02d.%s".format(
            Locale.US,
            t.year, t.monthValue, t.dayOfMonth,
            t.hour, t.minute, t.second,
            format.extension,
        )
    }
}
