/*
 * Summarises Health Connect data over a time window from one entry per record type. Every summary
 * is a getter recomputed from entries on each access, so nothing is cached between calls.
 */
package com.ralrafen.healthassistant.healthconnect

import java.time.Instant

data class HealthDataInventory(
    val entries: List<InventoryEntry>,
    val windowStart: Instant,
    val windowEnd: Instant,
) {
    val totalCount: Int get() = entries.sumOf { it.count }

    /**
     * Sums counts per origin across all types, sorted by count descending, then by package name.
     * For example, origins {p:3, q:1} and {p:2} give p=5, then q=1.
     */
    val origins: Map<String, Int>
        get() =
            entries
                .flatMap { entry -> entry.origins.entries.map { entry.type to it } }
                .groupingBy { it.second.key }
                .aggregate { _, acc: Int?, element, first ->
                    val carry = if (first) 0 else acc!!
                    carry + element.second.value
                }
                .entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .associate { it.key to it.value }

    val otherOrigins: Map<String, Int> get() = origins.filter { !HealthConnectOrigins.isUploaded(it.key) }

    val latestTime: Instant? get() = entries.mapNotNull { it.latestTime }.maxOrNull()

    val status: InventoryStatus
        get() =
            when {
                // The checks run in order, so entries that all lack permission report NO_ACCESS
                // even if they are also unreadable.
                entries.isEmpty() || entries.all { it.permissionMissing } -> InventoryStatus.NO_ACCESS
                entries.all { !it.readable } -> InventoryStatus.READ_FAILED
                totalCount == 0 -> InventoryStatus.EMPTY
                // Reached with a positive total, so an inventory whose only origins are blank or
                // this app's own package lands here.
                origins.keys.none { HealthConnectOrigins.isUploaded(it) } -> InventoryStatus.ONLY_UNSUPPORTED_SOURCES
                else -> InventoryStatus.HAS_DATA
            }

    val typesWithMultipleWriters: List<InventoryRecordType>
        get() =
            entries
                .filter { it.readable && it.hasMultipleWriters }
                .map { it.type }
}
