package com.ralrafen.healthassistant.healthconnect

import java.time.Instant

/**
 * Local-only inventory result for one Health Connect record type.
 *
 * [origins] maps each contributing package to its local record count before any upload filter.
 * [capped] means the bounded scan reached its ceiling, so the count may be truly capped.
 * [permissionMissing] and [readFailed] are type-level read-state markers;
 * either one distinguishes an unreadable type from a readable empty type.
 */
data class InventoryEntry(
    val type: InventoryRecordType,
    val count: Int = 0,
    val capped: Boolean = false,
    val latestTime: Instant? = null,
    val origins: Map<String, Int> = emptyMap(),
    val permissionMissing: Boolean = false,
    val readFailed: Boolean = false,
) {
    /**
     * False when either marker is set, so a readable entry with count 0 means a genuinely empty
     * type.
     */
    val readable: Boolean
        get() = !permissionMissing && !readFailed

    /**
     * Drops zero-count origins and origins not accepted for upload, so neither can count as a
     * writer.
     */
    val uploadedOrigins: Map<String, Int>
        get() = origins.filter { it.value > 0 && HealthConnectOrigins.isUploaded(it.key) }

    /**
     * Keys are trimmed first, so names differing only by surrounding whitespace count as one
     * writer.
     */
    val hasMultipleWriters: Boolean
        get() = uploadedOrigins.keys.map(String::trim).toSet().size > 1
}
