package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncSummary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Presentation formatting for sync results (local-time strings, the
 * "X записей" counts). Pure functions: the zone and locale are injected.
 */
object SyncDisplay {

    /** Compact-summary fields that make up the sent-record count. */
    private val COUNTED_SUMMARY_FIELDS = setOf(
        "inserted",
        "updated",
        "deduplicated",
        "stale_ignored",
        "deleted",
        "already_absent",
        "rejected"
    )

    private val RUSSIAN = Locale.forLanguageTag("ru-RU")

    /**
     * Which success time and record count to show: the later of the foreground
     * and background successes, with the count belonging to that run.
     *
     * The foreground count belongs to `foregroundSuccessUtc`; the background
     * count is read from its compact summary, and only when its status is
     * SUCCESS.
     */
    fun lastSync(
        foregroundSuccessUtc: String?,
        foregroundRecordsSent: Int?,
        backgroundSuccessUtc: String?,
        backgroundStatus: String?,
        backgroundSummary: String?
    ): LastSyncInfo {
        val lastSuccess = latestInstant(foregroundSuccessUtc, backgroundSuccessUtc)
            ?: return LastSyncInfo(null, null)
        // This compares strings. For equal instants latestInstant returns the background string,
        // so the foreground count is used only if both strings are identical.
        val count = if (lastSuccess == foregroundSuccessUtc) {
            foregroundRecordsSent
        } else {
            // The background count is null unless its status is exactly "SUCCESS" and the summary
            // holds a readable counter.
            backgroundSummary.takeIf {
                backgroundStatus == "SUCCESS"
            }?.let { recordsSentFromCompactSummary(it) }
        }
        return LastSyncInfo(lastSuccess, count)
    }

    /** Sum of the backend counters for a run — the "X записей" figure. */
    fun recordsSent(summary: SyncSummary): Int =
        summary.totalBackendInserted +
            summary.totalBackendUpdated +
            summary.totalBackendDeduplicated +
            summary.totalBackendStaleIgnored +
            summary.totalBackendDeleted +
            summary.totalBackendAlreadyAbsent +
            summary.totalBackendRejected

    /**
     * Sums the counted fields present in a compact worker summary; null means
     * no counter could be read.
     */
    fun recordsSentFromCompactSummary(summary: String?): Int? {
        if (summary.isNullOrBlank()) return null
        var total = 0
        var recognized = false
        // Unknown keys, entries without "=", and non-integer values are skipped. For example,
        // "inserted=3, updated=2, foo=9, rejected=x" gives 5.
        summary.split(',').forEach { raw ->
            val pair = raw.split('=', limit = 2)
            if (pair.size != 2) return@forEach
            val key = pair[0].trim()
            if (key !in COUNTED_SUMMARY_FIELDS) return@forEach
            pair[1].trim().toIntOrNull()?.let {
                total += it
                recognized = true
            }
        }
        // "deleted=0" alone gives 0, not null. Null means no counted field parsed at all.
        return total.takeIf { recognized }
    }

    /** The later of two UTC instant strings, or null when neither parses. */
    fun latestInstant(a: String?, b: String?): String? {
        val ia = parse(a)
        val ib = parse(b)
        return when {
            ia == null && ib == null -> null
            // The caller's original string is returned, not a normalised form of the instant.
            ia == null -> b
            ib == null -> a
            // When both are the same instant, b wins.
            ia.isAfter(ib) -> a
            else -> b
        }
    }

    /**
     * Formats a UTC instant in the given zone ("5 июня, 06:00"); null when the
     * string does not parse.
     */
    fun formatLocal(
        isoUtc: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = RUSSIAN
    ): String? {
        val instant = parse(isoUtc) ?: return null
        return DateTimeFormatter.ofPattern("d MMMM, HH:mm", locale).withZone(zone).format(instant)
    }

    private fun parse(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return try {
            // Surrounding whitespace is trimmed. Any parse failure yields null rather than
            // throwing.
            Instant.parse(iso.trim())
        } catch (_: Exception) {
            null
        }
    }
}
