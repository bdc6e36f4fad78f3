/*
 * Formats times as text: instants as ISO-8601 UTC ending in Z, offsets as Z or ±HH:MM, and zones
 * by the offset they had at a given instant. Null input yields null.
 */
package com.ralrafen.healthassistant.transport

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

object TransportTime {
    private val ISO_INSTANT_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

    fun formatUtc(instant: Instant): String = ISO_INSTANT_FORMATTER.format(instant)

    fun formatZoneOffset(offset: ZoneOffset?): String? {
        if (offset == null) {
            return null
        }
        if (offset.totalSeconds == 0) {
            return "Z"
        }

        val totalSeconds = offset.totalSeconds
        val sign = if (totalSeconds < 0) "-" else "+"
        val absSeconds = abs(totalSeconds)
        // Example: -19800 seconds gives sign -, hours 5 and minutes 30, so "-05:30"; leftover
        // seconds are dropped.
        val hours = absSeconds / 3600
        val minutes = (absSeconds % 3600) / 60
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return String.format(Locale.ROOT, "%s%02d:%02d", sign, hours, minutes)
    }

    /**
     * The default instant is now, so a zone with daylight saving can give different text at
     * different times.
     */
    fun formatZoneId(
        zoneId: ZoneId?,
        atInstant: Instant = Instant.now(),
    ): String? {
        if (zoneId == null) {
            return null
        }
        return formatZoneOffset(zoneId.rules.getOffset(atInstant))
    }
}
