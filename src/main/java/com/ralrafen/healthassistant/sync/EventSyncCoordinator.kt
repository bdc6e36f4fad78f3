/*
 * Uploads recent sleep and exercise records from Health Connect to a backend in one guarded run.
 * uploadRecentEvents must get true from sharedRunMutex.tryAcquire before running executeUpload,
 * and releases it afterwards. executeUpload checks the window, URL and token, then reads each
 * metric page by page and feeds every mapped operation into a BatchStreamingPipeline, which
 * batches and sends them. Local counters and the pipeline's totals are combined into the
 * SyncSummary that each outcome carries, except Busy. A pipeline failure ends the run at once,
 * while a failed read of one metric is only recorded.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.security.SecretStore
import com.ralrafen.healthassistant.transport.TransportSyncType
import java.io.IOException
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class EventSyncCoordinator(
    internal val reader: HealthConnectRecordReader,
    private val ingestionClient: BackendIngestionClient,
    private val configRepository: BridgeConfigRepository,
    private val secretStore: SecretStore,
    private val sharedRunMutex: SyncRunGate,
    private val clock: Clock = Clock.systemUTC(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = BackendIngestionClient.defaultJson(),
) {
    companion object {
        const val TOKEN_KEY = "backend_bearer_token"
        /**
         * Both bounds are checked inclusively, so exactly seven days is accepted; the default
         * window equals this maximum.
         */
        val MAX_WINDOW_DURATION: Duration = Duration.ofDays(7)
        val DEFAULT_WINDOW_DURATION: Duration = Duration.ofDays(7)
    }

    suspend fun uploadRecentEvents(
        windowDuration: Duration = DEFAULT_WINDOW_DURATION,
        onProgress: suspend (SyncProgress) -> Unit = {},
    ): SyncOutcome = withContext(ioDispatcher) {
        // A run that cannot take the gate returns a terminal failure with an empty summary, not
        // the Busy outcome.
        if (!sharedRunMutex.tryAcquire()) {
            return@withContext SyncOutcome.TerminalFailure(
                SyncSummary(),
                "Sync is already in progress",
            )
        }
        // The gate is released only after it was acquired, and the finally block frees it even if
        // executeUpload throws.
        try {
            executeUpload(windowDuration, onProgress)
        } finally {
            sharedRunMutex.release()
        }
    }

    private suspend fun executeUpload(
        windowDuration: Duration,
        onProgress: suspend (SyncProgress) -> Unit,
    ): SyncOutcome {
        // For example, Duration.ofDays(7) passes, while ofDays(7).plusSeconds(1), zero or any
        // negative duration is rejected before config or token are read.
        if (windowDuration.isZero || windowDuration.isNegative || windowDuration > MAX_WINDOW_DURATION) {
            return SyncOutcome.TerminalFailure(
                SyncSummary(),
                "Invalid window duration ($windowDuration). Must be > 0 and <= ${MAX_WINDOW_DURATION.toDays()} days",
            )
        }

        val config = configRepository.getConfig()
        if (config.backendBaseUrl.isBlank()) {
            return SyncOutcome.TerminalFailure(SyncSummary(), "Backend URL is not configured")
        }

        val token = secretStore.getSecret(TOKEN_KEY)
        if (token.isNullOrBlank()) {
            return SyncOutcome.TerminalFailure(SyncSummary(), "Backend bearer token is not configured")
        }

        // Both metric reads use this same start and now, so they cover one shared interval.
        val now = clock.instant()
        val start = now.minus(windowDuration)

        onProgress(SyncProgress.Started(start, now))

        // Every run of this method uses the INITIAL sync type, and the pipeline reports its own
        // progress through the same callback.
        val pipeline = BatchStreamingPipeline(
            client = ingestionClient,
            backendBaseUrl = config.backendBaseUrl,
            bearerToken = token,
            clientDeviceId = config.clientDeviceId,
            clock = clock,
            syncType = TransportSyncType.INITIAL,
            onProgress = onProgress,
        )

        var readCount = 0
        var mappedCount = 0
        var skippedCount = 0
        var rejectedPreFlight = 0
        var successfulReads = 0
        var lastError: String? = null
        val diagnostics = mutableListOf<String>()
        val failures = mutableListOf<String>()

        // Pipeline counters are read each time this is called, so a summary built after flush
        // includes the final batch; local diagnostics come before the pipeline's.
        fun buildSummary(): SyncSummary = SyncSummary(
            totalRecordsRead = readCount,
            totalRecordsMapped = mappedCount,
            totalRecordsSkipped = skippedCount,
            totalRecordsRejectedPreFlight = rejectedPreFlight,
            totalBatchesDispatched = pipeline.batchesDispatched,
            totalBackendInserted = pipeline.backendInserted,
            totalBackendUpdated = pipeline.backendUpdated,
            totalBackendDeduplicated = pipeline.backendDeduplicated,
            totalBackendStaleIgnored = pipeline.backendStaleIgnored,
            totalBackendDeleted = pipeline.backendDeleted,
            totalBackendAlreadyAbsent = pipeline.backendAlreadyAbsent,
            totalBackendRejected = pipeline.backendRejected,
            diagnostics = diagnostics + pipeline.diagnostics,
        )

        // The names of metrics whose reads failed are attached only on the success and retryable
        // paths after both reads.
        fun buildSummaryWithFailures(): SyncSummary =
            buildSummary().copy(failedMetrics = failures.toList())

        // Keeps the pipeline's error and status code but replaces its summary with the full
        // coordinator-level counts.
        fun mapPipelineOutcome(outcome: SyncOutcome): SyncOutcome {
            val summary = buildSummary()
            return when (outcome) {
                is SyncOutcome.TerminalFailure -> SyncOutcome.TerminalFailure(summary, outcome.error, outcome.statusCode)
                is SyncOutcome.RetryableFailure -> SyncOutcome.RetryableFailure(summary, outcome.error, outcome.statusCode)
                is SyncOutcome.PermissionRevoked -> SyncOutcome.PermissionRevoked(summary, outcome.error)
                is SyncOutcome.Busy -> SyncOutcome.Busy
                is SyncOutcome.Success -> SyncOutcome.Success(summary)
            }
        }

        suspend fun readRecords(
            metricName: String,
            readBlock: suspend (suspend (ReadPageResult) -> Unit) -> Unit,
        ) {
            onProgress(SyncProgress.ReadingRecords(metricName))
            try {
                readBlock { page ->
                    readCount += page.operations.size + page.skippedCount + page.rejectedCount
                    mappedCount += page.operations.size
                    skippedCount += page.skippedCount
                    rejectedPreFlight += page.rejectedCount
                    diagnostics.addAll(page.diagnostics)

                    for (op in page.operations) {
                        when (val feedResult = pipeline.feedOperation(op)) {
                            is PipelineFeedResult.Success -> Unit
                            is PipelineFeedResult.Failure -> {
                                // The increment happens before mapPipelineOutcome builds the
                                // summary, so the oversized operation appears in the rejected
                                // count of the returned outcome.
                                if (feedResult.reason == PipelineFailureReason.OVERSIZED_SINGLE_OPERATION) {
                                    rejectedPreFlight += 1
                                }
                                // Throwing is the only way out of the reader's callback; this
                                // exception is not an IOException, so the catch below passes it up
                                // to the outer handler.
                                throw SyncTerminationException(mapPipelineOutcome(feedResult.outcome))
                            }
                        }
                    }
                }
                // Counted only when the whole metric read finished without an IOException.
                successfulReads += 1
            } catch (e: IOException) {
                val msg = e.message ?: e.javaClass.simpleName
                failures.add(metricName)
                diagnostics.add("Health Connect read failed for $metricName: $msg")
                if (lastError == null) {
                    lastError = msg
                }
            }
        }

        return try {
            readRecords("SleepSessionRecord") { reader.readSleep(start, now, it) }
            readRecords("ExerciseSessionRecord") { reader.readExercise(start, now, it) }

            // Sends whatever operations are still buffered; a failure here replaces the success
            // outcome.
            val flushResult = pipeline.flush()
            if (flushResult is PipelineFeedResult.Failure) {
                return mapPipelineOutcome(flushResult.outcome)
            }

            // If both reads fail, the run is retryable; if one succeeds, it is a Success whose
            // failedMetrics lists the other.
            if (successfulReads == 0 && failures.isNotEmpty()) {
                val outcomeError = "Health Connect transient I/O or service failure: $lastError"
                diagnostics.add(outcomeError)
                return SyncOutcome.RetryableFailure(buildSummaryWithFailures(), outcomeError)
            }

            SyncOutcome.Success(buildSummaryWithFailures())
        } catch (e: SyncTerminationException) {
            e.outcome
        } catch (e: SecurityException) {
            val error = "Health Connect permissions revoked during sync: ${e.message}"
            diagnostics.add(error)
            SyncOutcome.PermissionRevoked(buildSummary(), error)
        } catch (e: IOException) {
            val error = "Health Connect transient I/O or service failure: ${e.message}"
            diagnostics.add(error)
            SyncOutcome.RetryableFailure(buildSummary(), error)
        } catch (e: Exception) {
            val error = "Sync failed with exception: ${e.message}"
            diagnostics.add(error)
            SyncOutcome.TerminalFailure(buildSummary(), error)
        }
    }

    // Carries a final outcome out of the nested page callbacks.
    private class SyncTerminationException(val outcome: SyncOutcome) : Exception()
}
