/*
 * Groups transport operations into batches bounded by operation count and encoded size, posts each
 * batch to the backend ingestion client, and keeps running totals of the backend's reported
 * counts. Callers push operations one at a time through feedOperation, which measures the encoded
 * request and, when the next operation would overflow a bound, dispatches the pending batch before
 * starting a new one. flush sends whatever is still pending at the end. dispatchBatch rechecks the
 * byte bound, posts, and turns each result kind into either null for success or a Failure whose
 * outcome is terminal or retryable and carries a summary snapshot. One lazily created timestamp
 * per batch is shared by measuring and posting, and it is cleared after each post so the next
 * batch reads the clock afresh.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.network.IngestionResult
import com.ralrafen.healthassistant.transport.IngestionBatchRequest
import com.ralrafen.healthassistant.transport.TransportOperation
import com.ralrafen.healthassistant.transport.TransportSyncType
import com.ralrafen.healthassistant.transport.TransportTime
import java.time.Clock

/**
 * The pending batch, its timestamp and all counters live on the instance, so feeding, flushing and
 * reading totals all act on the same state.
 */
class BatchStreamingPipeline(
    private val client: BackendIngestionClient,
    private val backendBaseUrl: String,
    private val bearerToken: String,
    private val clientDeviceId: String,
    private val clock: Clock,
    val syncType: TransportSyncType = TransportSyncType.INITIAL,
    // Optional observer for batch-scoped lifecycle events.
    private val onProgress: suspend (SyncProgress) -> Unit = {},
) {
    companion object {
        /**
         * The count is checked before adding, so a batch already holding 500 operations is sent
         * first and no dispatched batch from feedOperation exceeds 500.
         */
        const val MAX_OPERATIONS_PER_BATCH = 500
        /**
         * This is 9,437,184 bytes, compared against the fully encoded request, so envelope fields
         * count toward the limit as well as the operations.
         */
        const val MAX_BATCH_BYTES = 9 * 1024 * 1024
    }

    private val currentBatch = mutableListOf<TransportOperation>()
    // Null means the pending batch has no timestamp yet; getOrCreateBatchTimestamp fills it on
    // first need and posting clears it.
    private var currentBatchTimestampUtc: String? = null

    // Incremented only after the size check passes and before posting, so batches whose POST then
    // fails are still counted and numbered.
    var batchesDispatched: Int = 0
        private set

    // Cumulative backend response counts across all dispatched batches
    var backendInserted: Int = 0
        private set
    var backendUpdated: Int = 0
        private set
    var backendDeduplicated: Int = 0
        private set
    var backendStaleIgnored: Int = 0
        private set
    var backendDeleted: Int = 0
        private set
    var backendAlreadyAbsent: Int = 0
        private set
    var backendRejected: Int = 0
        private set

    // Every failure path appends its message here before taking a snapshot, so the returned
    // summary includes that message.
    val diagnostics = mutableListOf<String>()

    // The first call for a batch reads the clock; later calls return the same string, so the bytes
    // measured in feedOperation carry the same timestamp as the request later posted.
    private fun getOrCreateBatchTimestamp(): String {
        return currentBatchTimestampUtc ?: run {
            val instant = clock.instant()
            val ts = TransportTime.formatUtc(instant)
            currentBatchTimestampUtc = ts
            ts
        }
    }

    // The default argument runs at call time, so calling without a timestamp also pins one for the
    // pending batch.
    fun createBatchRequest(
        ops: List<TransportOperation>,
        timestampUtc: String = getOrCreateBatchTimestamp(),
    ): IngestionBatchRequest {
        return IngestionBatchRequest(
            clientDeviceId = clientDeviceId,
            syncType = syncType,
            batchTimestampUtc = timestampUtc,
            operations = ops,
        )
    }

    // Sizing goes through the client's real encoder on a full request, so the result reflects the
    // envelope as well as the listed operations.
    fun measureBatchBytes(
        ops: List<TransportOperation>,
        timestampUtc: String =
            getOrCreateBatchTimestamp(),
    ): ByteArray {
        val measuringRequest = createBatchRequest(ops, timestampUtc)
        return client.encodeRequest(measuringRequest)
    }

    suspend fun dispatchBatch(
        ops: List<TransportOperation>,
        preEncodedBytes: ByteArray? = null,
    ): PipelineFeedResult.Failure? {
        // An empty list returns null without touching counters, timestamp or progress events.
        if (ops.isEmpty()) return null

        val ts = getOrCreateBatchTimestamp()
        val request = createBatchRequest(ops, ts)
        // Supplied bytes are checked and sent instead of encoding the request here; feedOperation
        // and flush never pass them.
        val wireBytes = preEncodedBytes ?: client.encodeRequest(request)
        // Invariant check at dispatch boundary
        if (wireBytes.size > MAX_BATCH_BYTES) {
            // Structural safety: the POST is never sent.
            val invMsg = "Dispatched batch wire size (${wireBytes.size} bytes) exceeded 9 MiB envelope bound"
            diagnostics += "Invariant violation: Dispatched batch exceeds $MAX_BATCH_BYTES bytes (${wireBytes.size} bytes)"
            return PipelineFeedResult.Failure(
                reason = PipelineFailureReason.WIRE_SIZE_INVARIANT,
                outcome = SyncOutcome.TerminalFailure(summary = buildSummarySnapshot(), error = invMsg),
            )
        }

        batchesDispatched++
        onProgress(SyncProgress.DispatchingBatch(batchesDispatched, ops.size))
        // Dispatch with precomputed wire bytes
        val result = client.postBatch(backendBaseUrl, bearerToken, request, wireBytes)
        // Clear timestamp once the batch has been posted, whatever the result
        currentBatchTimestampUtc = null

        // Client errors become terminal failures, server and network errors retryable ones, and
        // success returns null so the caller carries on.
        when (result) {
            is IngestionResult.Success -> {
                val bSum = result.response.summary
                backendInserted += bSum.inserted
                backendUpdated += bSum.updated
                backendDeduplicated += bSum.deduplicated
                backendStaleIgnored += bSum.staleIgnored
                backendDeleted += bSum.deleted
                backendAlreadyAbsent += bSum.alreadyAbsent
                backendRejected += bSum.rejected
                onProgress(SyncProgress.BatchSuccess(batchesDispatched, bSum.inserted, bSum.rejected))
                return null
            }

            is IngestionResult.ClientError -> {
                // A present errorDetail is appended after a colon, e.g. HTTP 400 with detail "bad"
                // on the third batch gives "Batch 3 client error (HTTP 400): bad".
                val errMsg =
                    result.errorDetail
                        ?.let { ": $it" }
                        ?: ""
                val msg = "Batch $batchesDispatched client error (HTTP ${result.statusCode})$errMsg"
                diagnostics += msg
                return PipelineFeedResult.Failure(
                    reason = PipelineFailureReason.CLIENT_ERROR,
                    outcome =
                        SyncOutcome.TerminalFailure(
                            summary = buildSummarySnapshot(),
                            error = msg,
                            statusCode = result.statusCode,
                        ),
                )
            }

            is IngestionResult.ServerError -> {
                val errMsg =
                    result.errorDetail
                        ?.let { ": $it" }
                        ?: ""
                val msg = "Batch $batchesDispatched server error (HTTP ${result.statusCode})$errMsg"
                diagnostics += msg
                return PipelineFeedResult.Failure(
                    reason = PipelineFailureReason.SERVER_ERROR,
                    outcome =
                        SyncOutcome.RetryableFailure(
                            summary = buildSummarySnapshot(),
                            error = msg,
                            statusCode = result.statusCode,
                        ),
                )
            }

            is IngestionResult.NetworkError -> {
                val msg = "Batch $batchesDispatched network error: ${result.exception.message}"
                diagnostics += msg
                return PipelineFeedResult.Failure(
                    reason = PipelineFailureReason.NETWORK_ERROR,
                    outcome =
                        SyncOutcome.RetryableFailure(
                            summary = buildSummarySnapshot(),
                            error = msg,
                        ),
                )
            }
        }
    }

    // Each call encodes twice, once for the operation alone and once for the pending batch plus
    // it. An oversized lone operation fails terminally without changing the pending batch.
    suspend fun feedOperation(op: TransportOperation): PipelineFeedResult {
        // First check: encode the operation alone to inspect its wire size.
        val loneItemBytes = measureBatchBytes(listOf(op))
        // Comparison to shared constant MAX_BATCH_BYTES (9 MiB)
        if (loneItemBytes.size > MAX_BATCH_BYTES) {
            val msg =
                "Single operation for record ${op.recordId} (${op.recordType}) exceeds " +
                    "9 MiB envelope limit (${loneItemBytes.size} bytes)"
            diagnostics += msg
            return PipelineFeedResult.Failure(
                reason = PipelineFailureReason.OVERSIZED_SINGLE_OPERATION,
                outcome =
                    SyncOutcome.TerminalFailure(
                        summary = buildSummarySnapshot(),
                        error = msg,
                    ),
            )
        }

        // Checks if existing batch plus new operation exceeds operation or byte limits
        val candidateBytes = measureBatchBytes(currentBatch + op)
        // Example: with 500 pending operations the batch is posted, cleared, and op becomes the
        // first of a new batch; with 10 pending whose candidate encodes above the bound, those 10
        // are posted instead.
        if (currentBatch.size >= MAX_OPERATIONS_PER_BATCH || candidateBytes.size > MAX_BATCH_BYTES) {
            // Limit reached: dispatch the current batch first
            val failure = dispatchBatch(currentBatch)
            // On failure the pending batch stays as it was and op is not added.
            if (failure != null) return failure
            currentBatch.clear()
            // Resets timestamp for the newly emerging batch boundary
            currentBatchTimestampUtc = null
        }

        currentBatch.add(op)
        return PipelineFeedResult.Success
    }

    // On failure the pending operations remain in currentBatch and are not cleared.
    suspend fun flush(): PipelineFeedResult.Failure? {
        if (currentBatch.isEmpty()) return null

        val failure = dispatchBatch(currentBatch)
        if (failure != null) return failure

        currentBatch.clear()
        currentBatchTimestampUtc = null
        return null
    }

    // toList copies diagnostics, so messages added later do not change a summary already returned.
    private fun buildSummarySnapshot() =
        SyncSummary(
            totalBatchesDispatched = batchesDispatched,
            totalBackendInserted = backendInserted,
            totalBackendUpdated = backendUpdated,
            totalBackendDeduplicated = backendDeduplicated,
            totalBackendStaleIgnored = backendStaleIgnored,
            totalBackendDeleted = backendDeleted,
            totalBackendAlreadyAbsent = backendAlreadyAbsent,
            totalBackendRejected = backendRejected,
            diagnostics = diagnostics.toList(),
        )
}
