/*
 * Reads six fixed scalar metrics, then any granted optional measurement streams, from the Health
 * Connect reader over one window ending at the clock's current instant. Each record is fed into a
 * BatchStreamingPipeline, and the run ends with a SyncOutcome built from local counters plus the
 * pipeline's totals. uploadRecentScalars takes the shared gate on ioDispatcher, and executeUpload
 * then checks the window, base URL and token before it reads anything. The nested readMetric
 * closure updates the counters shared by the whole run, while a private exception carries a
 * pipeline failure out of the reader's page callback. The pipeline is flushed only after every
 * read has finished.
 */
package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.healthconnect.HealthConnectScalarReader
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

/**
 * Reads scalar metrics from Health Connect over a lookback window and uploads them to the
 * backend in batches.
 *
 * Each metric is read independently: a transient read failure on one metric is recorded in
 * the summary and the other metrics are still read. A [SecurityException] while reading a
 * required metric ends the run as [SyncOutcome.PermissionRevoked]; for optional measurement
 * streams it only skips that stream.
 */
class ScalarSyncCoordinator(
    private val reader: HealthConnectScalarReader,
    private val ingestionClient: BackendIngestionClient,
    private val configRepository: BridgeConfigRepository,
    private val secretStore: SecretStore,
    private val sharedRunMutex: SyncRunGate = SyncRunGate(),
    private val clock: Clock = Clock.systemUTC(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = BackendIngestionClient.defaultJson(),
    private val grantedPermissions: suspend () -> Set<String> = { emptySet() },
) {
    /**
     * @param windowDuration Lookback window to read and upload. Defaults to 24 hours.
     *   Rejected as a terminal failure if zero, negative, or longer than [MAX_WINDOW_DURATION].
     * @param onProgress Called for every progress phase (started, per-metric reads, batches);
     *   defaults to a no-op. Called on [ioDispatcher].
     */
    suspend fun uploadRecentScalars(
        windowDuration: Duration = DEFAULT_WINDOW_DURATION,
        onProgress: suspend (SyncProgress) -> Unit = {},
    ): SyncOutcome = withContext(ioDispatcher) {
        // The gate runs inside withContext, so the whole gated run, including the onProgress
        // calls, happens on ioDispatcher. A run already holding the gate makes this one Busy.
        if (!sharedRunMutex.tryAcquire()) return@withContext SyncOutcome.Busy
        // The finally releases the gate on every exit path, whether executeUpload returns an
        // outcome, throws, or the coroutine is cancelled while suspended.
        try {
            executeUpload(
                windowDuration = windowDuration,
                onProgress = onProgress,
            )
        } finally {
            sharedRunMutex.release()
        }
    }

    // The three checks below return a TerminalFailure with an empty SyncSummary before any
    // progress event or read. Past them, every exit builds its summary from the counters
    // accumulated so far.
    private suspend fun executeUpload(
        windowDuration: Duration,
        onProgress: suspend (SyncProgress) -> Unit,
    ): SyncOutcome {
        // The upper bound is inclusive: Duration.ofDays(7) passes but ofDays(7).plusSeconds(1)
        // fails, and Duration.ZERO fails. The message prints MAX_WINDOW_DURATION.toDays(), which
        // is 7.
        if (windowDuration.isZero || windowDuration.isNegative || windowDuration > MAX_WINDOW_DURATION) {
            return SyncOutcome.TerminalFailure(
                summary = SyncSummary(),
                error = "Invalid window duration ($windowDuration). Must be > 0 and <= ${MAX_WINDOW_DURATION.toDays()} days",
            )
        }

        val config = configRepository.getConfig()
        // isBlank rejects both an empty URL and a whitespace-only one.
        if (config.backendBaseUrl.isBlank()) {
            return SyncOutcome.TerminalFailure(
                summary = SyncSummary(),
                error = "Backend URL is not configured",
            )
        }

        val token = secretStore.getSecret(TOKEN_KEY)
        // isNullOrBlank treats a missing secret and an empty or whitespace token alike.
        if (token.isNullOrBlank()) {
            return SyncOutcome.TerminalFailure(
                summary = SyncSummary(),
                error = "Backend bearer token is not configured",
            )
        }

        // The instant is read once, so every metric uses the same bounds; with the default 24
        // hours and now at 12:00, each read covers 12:00 of the previous day to 12:00 today.
        val now = clock.instant()
        val windowStart = now.minus(windowDuration)
        onProgress(SyncProgress.Started(startTime = windowStart, endTime = now))

        // The pipeline receives the same onProgress callback, so its batch progress reaches the
        // caller through the same channel as the read events.
        val pipeline = BatchStreamingPipeline(
            client = ingestionClient,
            backendBaseUrl = config.backendBaseUrl,
            bearerToken = token,
            clientDeviceId = config.clientDeviceId,
            clock = clock,
            syncType = TransportSyncType.INITIAL,
            onProgress = onProgress,
        )
        // These counters are locals captured and mutated by readMetric, so any summary built below
        // reflects the run only up to the point where it stopped.
        var recordsRead = 0
        var recordsUpserted = 0
        var recordsSkipped = 0
        var recordsFailed = 0
        var successfulReads = 0
        val failureMessages = mutableListOf<String>()
        val failedMetrics = mutableListOf<String>()
        // Only the first IOException detail is kept; it is used in the aggregated message when no
        // metric read succeeds.
        var firstTransientReadFailure: String? = null

        // The block is handed a page callback that the reader invokes per page. A feed Failure is
        // thrown as SyncTerminationException, which is neither an IOException nor a
        // SecurityException, so it passes through the catches here and reaches the outer try.
        suspend fun readMetric(
            metricType: String,
            optionalForRevocation: Boolean = false,
            block: suspend (suspend (ReadPageResult) -> Unit) -> Unit,
        ) {
            onProgress(SyncProgress.ReadingRecords(metricType))
            try {
                block { page ->
                    // Records the mappers skipped or rejected are both counted as read and skipped.
                    recordsRead += page.skippedCount + page.rejectedCount
                    // Example: a page with 2 skipped, 1 rejected and 5 operations that all feed
                    // successfully adds 8 to recordsRead, 3 to recordsSkipped and 5 to
                    // recordsUpserted.
                    recordsSkipped += page.skippedCount + page.rejectedCount
                    for (record in page.operations) {
                        recordsRead += 1
                        when (val feedResult = pipeline.feedOperation(record)) {
                            is PipelineFeedResult.Failure -> {
                                throw SyncTerminationException(
                                    mergePipelineOutcome(
                                        recordsRead = recordsRead,
                                        recordsUpserted = recordsUpserted,
                                        recordsSkipped = recordsSkipped,
                                        recordsFailed = recordsFailed,
                                        pipeline = pipeline,
                                        failureMessages = failureMessages,
                                        pipelineOutcome = feedResult.outcome,
                                    ),
                                )
                            }
                            PipelineFeedResult.Success -> recordsUpserted += 1
                        }
                    }
                }
                // Counted only when the whole block returns without throwing; an optional stream
                // skipped for a SecurityException counts neither as a success nor as a failure.
                successfulReads += 1
            } catch (error: SecurityException) {
                if (optionalForRevocation) {
                    // A missing read permission for an optional stream only skips that stream.
                    return
                }
                // For a required metric the rethrow reaches the outer catch, which ends the run as
                // PermissionRevoked without reading the metrics after it.
                throw error
            } catch (error: IOException) {
                // Per-metric containment: a transient read failure on one metric is recorded
                // and the remaining metrics are still read.
                val detail = error.message ?: error::class.java.simpleName
                // The metric is listed and no success is counted, so the outcome check after flush
                // can tell whether every read failed.
                failedMetrics += metricType
                failureMessages += "Health Connect read failed for $metricType: $detail"
                if (firstTransientReadFailure == null) {
                    firstTransientReadFailure = detail
                }
            }
        }

        return try {
            // The metrics are read in this fixed order, and ReadingRecords progress events follow
            // the same order.
            readMetric("StepsRecord") { onPage -> reader.readSteps(windowStart, now, onPage) }
            readMetric("HeartRateRecord") { onPage -> reader.readHeartRate(windowStart, now, onPage) }
            readMetric("OxygenSaturationRecord") { onPage -> reader.readOxygenSaturation(windowStart, now, onPage) }
            readMetric("HeartRateVariabilityRmssdRecord") { onPage ->
                reader.readHeartRateVariability(windowStart, now, onPage)
            }
            readMetric("WeightRecord") { onPage -> reader.readWeight(windowStart, now, onPage) }
            readMetric("RestingHeartRateRecord") { onPage ->
                reader.readRestingHeartRate(windowStart, now, onPage)
            }
            // Optional streams are read only after the six required metrics, and only those
            // returned by grantedIn. Each uses its metric name for progress and failure entries,
            // with optionalForRevocation set so a SecurityException skips just that stream.
            val grantedOptionalReads = OptionalMeasurementStreams.safeGranted(grantedPermissions)
            for (stream in OptionalMeasurementStreams.grantedIn(grantedOptionalReads)) {
                readMetric(stream.metric, optionalForRevocation = true) { onPage ->
                    stream.read(reader, windowStart, now, onPage)
                }
            }

            // flush runs once, after every read has finished. A Failure is merged with the current
            // counters the same way a feed failure is; any other result falls through to the
            // read-failure check.
            val flushFailure = pipeline.flush()
            if (flushFailure is PipelineFeedResult.Failure) {
                return mergePipelineOutcome(
                    recordsRead = recordsRead,
                    recordsUpserted = recordsUpserted,
                    recordsSkipped = recordsSkipped,
                    recordsFailed = recordsFailed,
                    pipeline = pipeline,
                    failureMessages = failureMessages,
                    pipelineOutcome = flushFailure.outcome,
                )
            }

            // Example: if StepsRecord fails with an IOException and the other five metrics
            // succeed, the run is a Success with failedMetrics = [StepsRecord]. Only when no read
            // succeeded and at least one failed is it retryable.
            if (successfulReads == 0 && failedMetrics.isNotEmpty()) {
                val aggregated =
                    "Health Connect transient I/O or service failure: $firstTransientReadFailure"
                // The aggregated message goes both into the summary diagnostics and into the outcome
                // error.
                failureMessages += aggregated
                return SyncOutcome.RetryableFailure(
                    summary = summaryWithFailures(
                        recordsRead = recordsRead,
                        recordsUpserted = recordsUpserted,
                        recordsSkipped = recordsSkipped,
                        recordsFailed = recordsFailed,
                        pipeline = pipeline,
                        failureMessages = failureMessages,
                        failedMetricTypes = failedMetrics,
                    ),
                    error = aggregated,
                )
            }

            // A partial read failure still ends as Success, with the failed metric types and their
            // messages carried in the summary.
            SyncOutcome.Success(
                summary = summaryWithFailures(
                    recordsRead = recordsRead,
                    recordsUpserted = recordsUpserted,
                    recordsSkipped = recordsSkipped,
                    recordsFailed = recordsFailed,
                    pipeline = pipeline,
                    failureMessages = failureMessages,
                    failedMetricTypes = failedMetrics,
                ),
            )
        } catch (error: SyncTerminationException) {
            // The outcome was built in mergePipelineOutcome when the feed failed, so its summary
            // holds the counters as they were at that moment.
            error.outcome
        } catch (error: SecurityException) {
            // Reached through the rethrow for a required metric. buildSummary is used here, so
            // this summary has no failedMetrics list even if earlier metrics failed with
            // IOException.
            val detail = "Health Connect permissions revoked during sync: ${error.message}"
            failureMessages += detail
            SyncOutcome.PermissionRevoked(
                summary = buildSummary(
                    recordsRead = recordsRead,
                    recordsUpserted = recordsUpserted,
                    recordsSkipped = recordsSkipped,
                    recordsFailed = recordsFailed,
                    pipeline = pipeline,
                    failureMessages = failureMessages,
                ),
                error = detail,
            )
        } catch (error: IOException) {
            // Transient Health Connect failures are reported as retryable rather than terminal.
            val detail = "Health Connect transient I/O or service failure: ${error.message}"
            // IOExceptions thrown inside a metric's read are contained by readMetric, so this
            // catch handles only those raised outside readMetric's try block in this run.
            failureMessages += detail
            SyncOutcome.RetryableFailure(
                summary = buildSummary(
                    recordsRead = recordsRead,
                    recordsUpserted = recordsUpserted,
                    recordsSkipped = recordsSkipped,
                    recordsFailed = recordsFailed,
                    pipeline = pipeline,
                    failureMessages = failureMessages,
                ),
                error = detail,
            )
        } catch (error: Exception) {
            // This catch comes after the specific ones; placed earlier, it would take
            // SyncTerminationException, SecurityException and IOException away from their own
            // handling.
            val detail = "Sync failed with exception: ${error.message}"
            failureMessages += detail
            SyncOutcome.TerminalFailure(
                summary = buildSummary(
                    recordsRead = recordsRead,
                    recordsUpserted = recordsUpserted,
                    recordsSkipped = recordsSkipped,
                    recordsFailed = recordsFailed,
                    pipeline = pipeline,
                    failureMessages = failureMessages,
                ),
                error = detail,
            )
        }
    }

    // Counts are passed by value, so the summary is a snapshot taken at the call. The batch count
    // and backend totals are read from the pipeline at the same moment.
    private fun buildSummary(
        recordsRead: Int,
        recordsUpserted: Int,
        recordsSkipped: Int,
        recordsFailed: Int,
        pipeline: BatchStreamingPipeline,
        failureMessages: List<String>,
    ): SyncSummary {
        // The coordinator's messages come first in diagnostics, followed by the pipeline diagnostics.
        return SyncSummary(
            totalRecordsRead = recordsRead,
            totalRecordsMapped = recordsUpserted,
            totalRecordsSkipped = recordsSkipped,
            totalRecordsRejectedPreFlight = recordsFailed,
            totalBatchesDispatched = pipeline.batchesDispatched,
            totalBackendInserted = pipeline.backendInserted,
            totalBackendUpdated = pipeline.backendUpdated,
            totalBackendDeduplicated = pipeline.backendDeduplicated,
            totalBackendStaleIgnored = pipeline.backendStaleIgnored,
            totalBackendDeleted = pipeline.backendDeleted,
            totalBackendAlreadyAbsent = pipeline.backendAlreadyAbsent,
            totalBackendRejected = pipeline.backendRejected,
            diagnostics = failureMessages + pipeline.diagnostics,
        )
    }

    private fun summaryWithFailures(
        recordsRead: Int,
        recordsUpserted: Int,
        recordsSkipped: Int,
        recordsFailed: Int,
        pipeline: BatchStreamingPipeline,
        failureMessages: List<String>,
        failedMetricTypes: List<String>,
    ): SyncSummary {
        // failedMetrics gets a new list from toList, so later additions to the caller's mutable
        // list do not change a summary already built.
        return buildSummary(
            recordsRead = recordsRead,
            recordsUpserted = recordsUpserted,
            recordsSkipped = recordsSkipped,
            recordsFailed = recordsFailed,
            pipeline = pipeline,
            failureMessages = failureMessages,
        ).copy(failedMetrics = failedMetricTypes.toList())
    }

    // Rebuilds the pipeline's outcome around the coordinator's summary, keeping the pipeline's
    // error and status code; Success keeps only the new summary and Busy passes through unchanged.
    private fun mergePipelineOutcome(
        recordsRead: Int,
        recordsUpserted: Int,
        recordsSkipped: Int,
        recordsFailed: Int,
        pipeline: BatchStreamingPipeline,
        failureMessages: List<String>,
        pipelineOutcome: SyncOutcome,
    ): SyncOutcome {
        val summary = buildSummary(
            recordsRead = recordsRead,
            recordsUpserted = recordsUpserted,
            recordsSkipped = recordsSkipped,
            recordsFailed = recordsFailed,
            pipeline = pipeline,
            failureMessages = failureMessages,
        )

        return when (pipelineOutcome) {
            is SyncOutcome.TerminalFailure -> SyncOutcome.TerminalFailure(
                summary = summary,
                error = pipelineOutcome.error,
                statusCode = pipelineOutcome.statusCode,
            )
            is SyncOutcome.RetryableFailure -> SyncOutcome.RetryableFailure(
                summary = summary,
                error = pipelineOutcome.error,
                statusCode = pipelineOutcome.statusCode,
            )
            is SyncOutcome.PermissionRevoked -> SyncOutcome.PermissionRevoked(
                summary = summary,
                error = pipelineOutcome.error,
            )
            is SyncOutcome.Success -> SyncOutcome.Success(summary)
            is SyncOutcome.Busy -> SyncOutcome.Busy
        }
    }

    // Carries a finished outcome from inside the reader's page callback, through the reader call
    // and readMetric, to the outer catch in executeUpload.
    private class SyncTerminationException(val outcome: SyncOutcome) : Exception()

    companion object {
        /**
         * The key under which secretStore holds the backend bearer token read at the start of each
         * run.
         */
        const val TOKEN_KEY: String = "backend_bearer_token"
        val DEFAULT_WINDOW_DURATION: Duration = Duration.ofHours(24)
        /**
         * The inclusive upper limit checked before a run starts; it also supplies the day count
         * shown in the rejection message.
         */
        val MAX_WINDOW_DURATION: Duration = Duration.ofDays(7)

        const val MAX_OPERATIONS_PER_BATCH: Int = 500

        /**
         * 9 * 1024 * 1024 is 9,437,184 bytes.
         */
        const val MAX_BATCH_BYTES: Int = 9 * 1024 * 1024
    }
}
