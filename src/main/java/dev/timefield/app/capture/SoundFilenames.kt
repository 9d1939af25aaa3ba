package dev.timefield.app.capture

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

/**
 * Filename scheme for exported WAVs, mirroring [StillFilenames]:
 * `timefield-<yyyyMMdd>-<HHmmss>.wav`, formatted in the given UTC offset.
 * No epoch, no milliseconds.
 */
internal object SoundFilenames {
    fun name(epochMillis: Long, zoneOffsetMillis: Int): String {
        // The offset is cut to whole seconds, and ZoneOffset throws beyond ±18 hours. For example,
        // epoch 0 at +3600000 ms gives timefield-19700101-010000.wav.
        val t =
            Instant.ofEpochMilli(epochMillis)
                .atOffset(ZoneOffset.ofTotalSeconds(zoneOffsetMillis / 1000))
        return "timefield-%04d%02d%02d-%02d%02d%02d.wav".format(
            Locale.US,
            t.year,
            t.monthValue,
            t.dayOfMonth,
            t.hour,
            t.minute,
            t.second,
        )
    }
}
