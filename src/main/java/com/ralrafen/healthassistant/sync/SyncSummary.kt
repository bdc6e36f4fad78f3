/*
 * Holds sync totals as immutable counters and message lists: records read, mapped and skipped,
 * batches dispatched, backend outcomes by kind, and observed changes.
 */
package com.ralrafen.healthassistant.sync

/**
 * Every field defaults to zero or an empty list, so SyncSummary() is a blank start; since fields
 * are vals, new totals come from copy.
 */
data class SyncSummary(
    val totalRecordsRead: Int = 0,
    val totalRecordsMapped: Int = 0,
    val totalRecordsSkipped: Int = 0,
    val totalRecordsRejectedPreFlight: Int = 0,
    val totalBatchesDispatched: Int = 0,
    val totalBackendInserted: Int = 0,
    val totalBackendUpdated: Int = 0,
    val totalBackendDeduplicated: Int = 0,
    val totalBackendStaleIgnored: Int = 0,
    val totalBackendDeleted: Int = 0,
    val totalBackendAlreadyAbsent: Int = 0,
    val totalBackendRejected: Int = 0,
    val changesObserved: Int = 0,
    val changesUpserted: Int = 0,
    val changesDeleted: Int = 0,
    val changesSkipped: Int = 0,
    val changesRejected: Int = 0,
    val diagnostics: List<String> = emptyList(),
    val failedMetrics: List<String> = emptyList(),
)
