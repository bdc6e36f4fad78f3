package com.ralrafen.healthassistant.sync

import java.time.Instant

/**
 * Events emitted during sync execution.
 */
sealed class SyncProgress {
    /** Sync has started with the given time range. */
    data class Started(
        val startTime: Instant,
        val endTime: Instant,
    ) : SyncProgress()

    /** Reading records for a specific type. */
    data class ReadingRecords(
        val recordType: String,
    ) : SyncProgress()

    /** Dispatching a batch of operations. */
    data class DispatchingBatch(
        val batchIndex: Int,
        val operationCount: Int,
    ) : SyncProgress()

    /** Batch was processed successfully. */
    data class BatchSuccess(
        val batchIndex: Int,
        val inserted: Int,
        val rejected: Int,
    ) : SyncProgress()
}
