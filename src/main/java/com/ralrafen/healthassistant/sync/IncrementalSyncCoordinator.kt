/*
 * Runs one sync from Health Connect to the backend per call. executeSync first checks the backend
 * URL, the bearer token and the stored checkpoint, then runs either the bootstrap path or the
 * incremental path as local functions that share one set of Ref counters. Each path reads pages or
 * changes into a BatchStreamingPipeline and flushes it with finishPipeline before it writes any
 * token to the SyncTokenRepository, so a failed upload leaves the earlier tokens in place. The
 * activePipeline slot and its merged flag let every exit path fold the current pipeline's counters
 * into the totals without counting them twice. Failures raised inside callbacks travel as
 * SyncTerminationException, and the final try block turns them into a SyncOutcome that carries the
 * run's summary.
 */
package com.ralrafen.healthassistant.sync

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.config.DataStoreSyncTokenRepository
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.config.SyncTokenRepository
import com.ralrafen.healthassistant.config.SyncTokenSet
import com.ralrafen.healthassistant.healthconnect.ChangeItem
import com.ralrafen.healthassistant.healthconnect.HealthConnectChangesReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.ReadPageResult
import com.ralrafen.healthassistant.healthconnect.StreamDrainResult
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.security.SecretStore
import com.ralrafen.healthassistant.transport.DeleteOperation
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportSyncType
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A read of one record type over [from, to), delivered page by page. */
private typealias PageRead = suspend (Instant, Instant, suspend (ReadPageResult) -> Unit) -> Any?

/**
 * Uploads Health Connect data to the backend on the checkpoint kept by [SyncTokenRepository].
 *
 * Without a checkpoint it bootstraps: it takes a changes token per stream, persists them as
 * pending for this backend URL and device id, reads the backfill window ([BACKFILL_WINDOW]) into
 * an initial [BatchStreamingPipeline], and promotes the tokens to INCREMENTAL_READY. A bootstrap
 * left in BOOTSTRAP_TOKENS_PERSISTED or BOOTSTRAP_BACKFILL_STARTED is resumed with its pending
 * tokens. When INCREMENTAL_READY it drains each stream's changes since its durable token into an
 * incremental pipeline and keeps the new tokens only once every upload succeeded; streams without
 * a durable token (the active extensions and granted optional measurement streams) are onboarded
 * with their own pending token and backfill. An expired token, or a checkpoint made for another
 * backend URL or device id, marks RECONCILIATION_REQUIRED.
 */
class IncrementalSyncCoordinator(
    internal val recordReader: HealthConnectRecordReader,
    private val changesReader: HealthConnectChangesReader,
    private val ingestionClient: BackendIngestionClient,
    private val configRepository: BridgeConfigRepository,
    private val secretStore: SecretStore,
    private val tokenRepository: SyncTokenRepository,
    internal val runGate: SyncRunGate,
    private val clock: Clock = Clock.systemUTC(),
    private val grantedPermissions: suspend () -> Set<String>,
) {
    /**
     * Runs one sync; returns [SyncOutcome.Busy] at once while another run holds [runGate].
     * [onProgress] gets the run's [SyncProgress] events, the pipelines' batch events included.
     */
    suspend fun sync(onProgress: suspend (SyncProgress) -> Unit = {}): SyncOutcome =
        withContext(Dispatchers.IO) { SyncRunGuard(this@IncrementalSyncCoordinator, onProgress)(this) }

    // The preconditions run in order, and each returns a TerminalFailure with an empty
    // SyncSummary: a blank backend URL, then a missing or blank bearer token, then a checkpoint
    // that already needs reconciliation, then a checkpoint made for another target.
    internal suspend fun executeSync(onProgress: suspend (SyncProgress) -> Unit): SyncOutcome {
        val config = configRepository.getConfig()
        if (config.backendBaseUrl.isBlank()) {
            return SyncOutcome.TerminalFailure(SyncSummary(), "Backend URL is not configured")
        }
        // The bearer token is kept in the SecretStore under TOKEN_KEY, not in the config, and
        // every pipeline started below gets it unchanged.
        val bearerToken = secretStore.getSecret(TOKEN_KEY)
        if (bearerToken.isNullOrBlank()) {
            return SyncOutcome.TerminalFailure(SyncSummary(), "Backend bearer token is not configured")
        }
        // The URL is normalized and the device id trimmed before both are compared with the
        // checkpoint's target, so surrounding spaces in the configured device id do not count as a
        // different target.
        val backendBaseUrl = DataStoreSyncTokenRepository.normalizeUrl(config.backendBaseUrl)
        val clientDeviceId = config.clientDeviceId.trim()

        // The checkpoint is read once, and both bootstrap and incremental work from this snapshot
        // of its phase, pending tokens and durable tokens.
        val checkpoint = tokenRepository.getCheckpointState()
        // This class never moves out of RECONCILIATION_REQUIRED by itself, so every later run
        // stops here.
        if (checkpoint.phase == SyncPhase.RECONCILIATION_REQUIRED) {
            return SyncOutcome.TerminalFailure(SyncSummary(), "Sync checkpoint requires reconciliation")
        }
        // A checkpoint belongs to one backend and device: its tokens say nothing about what another
        // backend holds.
        if (checkpoint.phase != SyncPhase.UNINITIALIZED &&
            (checkpoint.targetBackendBaseUrl != backendBaseUrl || checkpoint.targetClientDeviceId != clientDeviceId)
        ) {
            // The phase is written before returning, so the next run fails at the reconciliation
            // check above even if the configuration is switched back.
            tokenRepository.markReconciliationRequired()
            return SyncOutcome.TerminalFailure(
                SyncSummary(),
                "Backend target mismatch: the sync checkpoint was made for another backend URL or device; reconciliation required",
            )
        }

        // Run totals, shared by reference with the handlers below.
        val totalRecordsRead = Ref.IntRef()
        val totalMapped = Ref.IntRef()
        val totalSkipped = Ref.IntRef()
        val totalRejectedPreFlight = Ref.IntRef()
        // In this method the pipeline counters are handed only to the merge and summary objects;
        // the read and change lambdas below add to the other groups.
        val pipelineDispatched = Ref.IntRef()
        val pipelineInserted = Ref.IntRef()
        val pipelineUpdated = Ref.IntRef()
        val pipelineDeduplicated = Ref.IntRef()
        val pipelineStaleIgnored = Ref.IntRef()
        val pipelineDeleted = Ref.IntRef()
        val pipelineAlreadyAbsent = Ref.IntRef()
        val pipelineRejected = Ref.IntRef()
        // The changes counters are passed only to the ChangeItemHandler in the incremental path,
        // so bootstrap and onboarding leave them at zero.
        val changesObserved = Ref.IntRef()
        val changesUpserted = Ref.IntRef()
        val changesDeleted = Ref.IntRef()
        val changesSkipped = Ref.IntRef()
        val changesRejected = Ref.IntRef()
        // failedMetrics gathers bare metric names for the failure messages and the summary, while
        // diagnostics also takes each pipeline's diagnostics when that pipeline is folded in.
        val diagnostics = mutableListOf<String>()
        val failedMetrics = mutableListOf<String>()
        // Holds the pipeline most recently started by startPipeline, so the catch blocks at the
        // end can fold it in wherever the run stopped.
        val activePipeline = Ref.ObjectRef<BatchStreamingPipeline?>()
        // True once the pipeline in activePipeline has been folded into the totals; it goes back
        // to false each time a new pipeline takes the slot.
        val activePipelineMerged = Ref.BooleanRef()

        // These four objects are called like functions, and each is handed the same Ref objects
        // and lists declared above rather than their current values.
        val buildSummary = SummaryBuilder(
            totalRecordsRead, totalMapped, totalSkipped, totalRejectedPreFlight,
            pipelineDispatched, pipelineInserted, pipelineUpdated, pipelineDeduplicated,
            pipelineStaleIgnored, pipelineDeleted, pipelineAlreadyAbsent, pipelineRejected,
            changesObserved, changesUpserted, changesDeleted, changesSkipped, changesRejected,
            diagnostics, failedMetrics,
        )
        val mergePipelineCounters = PipelineMergeReference(
            activePipeline, activePipelineMerged,
            pipelineDispatched, pipelineInserted, pipelineUpdated, pipelineDeduplicated,
            pipelineStaleIgnored, pipelineDeleted, pipelineAlreadyAbsent, pipelineRejected,
            diagnostics,
        )
        val mergePipelineOutcome = OutcomeMergeReference(
            totalRecordsRead, totalMapped, totalSkipped, totalRejectedPreFlight,
            pipelineDispatched, pipelineInserted, pipelineUpdated, pipelineDeduplicated,
            pipelineStaleIgnored, pipelineDeleted, pipelineAlreadyAbsent, pipelineRejected,
            changesObserved, changesUpserted, changesDeleted, changesSkipped, changesRejected,
            diagnostics, failedMetrics,
        )
        val onMetricFailed = MetricFailureHandler(failedMetrics, diagnostics)
        // Adds the counts of one read: records fetched from Health Connect, and how many of them
        // were accepted, skipped or rejected before upload. Each ExtensionOnboardingPageHandler
        // below gets this lambda.
        val recordReadCounters = { fetched: Int, accepted: Int, skipped: Int, rejected: Int ->
            totalRecordsRead.element += fetched
            totalMapped.element += accepted
            totalSkipped.element += skipped
            totalRejectedPreFlight.element += rejected
        }
        // Takes five deltas in the order observed, upserted, deleted, skipped, rejected;
        // handleItem in the companion passes (1, 0, 1, 0, 0) for a delete, for example.
        val changesCounters = { observed: Int, upserted: Int, deleted: Int, skipped: Int, rejected: Int ->
            changesObserved.element += observed
            changesUpserted.element += upserted
            changesDeleted.element += deleted
            changesSkipped.element += skipped
            changesRejected.element += rejected
        }

        // Every pipeline gets the same URL, token, device id and clock. Only the sync type
        // differs: INITIAL for a backfill and INCREMENTAL for drained changes.
        fun startPipeline(syncType: TransportSyncType): BatchStreamingPipeline =
            BatchStreamingPipeline(
                client = ingestionClient,
                backendBaseUrl = backendBaseUrl,
                bearerToken = bearerToken,
                clientDeviceId = clientDeviceId,
                clock = clock,
                syncType = syncType,
                onProgress = onProgress,
            ).also {
                // Taking the slot makes the new pipeline the one the catch blocks fold in.
                // Clearing the flag lets it be folded once, even when the previous pipeline in the
                // slot was already merged.
                activePipeline.element = it
                activePipelineMerged.element = false
            }

        // Sends what the pipeline still holds and folds its counters into the run totals.
        suspend fun finishPipeline(pipeline: BatchStreamingPipeline) {
            // flush sends whatever is still buffered and returns the failure, or null when
            // everything went through.
            val failure = pipeline.flush()
            // The counters are folded before any failure is thrown, and the active-pipeline flag
            // then keeps the catch blocks from adding them a second time.
            mergePipelineCounters(pipeline)
            // The failure's outcome is rebuilt with the run's summary before it is thrown, so the
            // caller sees totals from the whole run and not from this pipeline alone.
            if (failure != null) throw SyncTerminationException(mergePipelineOutcome(failure.outcome))
        }

        // Reads one stream's window into the pipeline behind pageHandler. A transient read failure
        // is recorded for that metric and gives false; the other streams are still read.
        suspend fun readWindow(
            metric: String,
            read: PageRead,
            from: Instant,
            to: Instant,
            pageHandler: ExtensionOnboardingPageHandler,
        ): Boolean {
            // The ReadingRecords event is sent even when the read then fails.
            onProgress(SyncProgress.ReadingRecords(metric))
            return try {
                // The lambda adapts pageHandler to the PageRead callback type; the read's own
                // return value is ignored.
                read(from, to) { page -> pageHandler(page) }
                true
            } catch (e: IOException) {
                onMetricFailed(metric, e.message ?: e::class.java.simpleName)
                false
            }
        }

        // Bootstrap: pending tokens first, then the backfill up to its end, then promotion.
        suspend fun bootstrap(): SyncOutcome {
            // Grants for the optional streams are checked once here, and this one set decides
            // which pending keys are read and promoted.
            val grantedOptional = OptionalMeasurementStreams.grantedIn(OptionalMeasurementStreams.safeGranted(grantedPermissions))
            val pendingTokens: SyncTokenSet
            val backfillEnd: Instant
            // The phase decides how much of the bootstrap is redone: fresh tokens and a new end,
            // only a new backfill end, or neither.
            when (checkpoint.phase) {
                SyncPhase.UNINITIALIZED -> {
                    // Joins the tokens from acquireCurrentTokens with one token per granted
                    // optional stream, keyed by that stream's key. If a key appears in both, the
                    // optional token wins, because Map plus keeps the right-hand value.
                    pendingTokens = SyncTokenSet.from(
                        changesReader.acquireCurrentTokens().asMap() +
                            grantedOptional.associate { it.key to changesReader.acquireChangesTokenForType(it.recordClass) },
                    )
                    // The tokens are persisted before any data is read, so changes written while
                    // the backfill runs stay reachable through these tokens if a later step fails.
                    tokenRepository.persistPendingBootstrapTokens(backendBaseUrl, clientDeviceId, pendingTokens)
                    backfillEnd = clock.instant()
                    // The backfill end is taken after the tokens and is stored, so data written
                    // between the two falls inside the window, and a resumed run reuses this same
                    // end.
                    tokenRepository.markBackfillStarted(backfillEnd)
                }
                // Tokens survived an earlier run but no backfill end was stored, so a new end is
                // taken now and recorded.
                SyncPhase.BOOTSTRAP_TOKENS_PERSISTED -> {
                    // In these phases the stored pending tokens are required; a missing set throws
                    // NullPointerException, which the last catch turns into a TerminalFailure.
                    pendingTokens = checkpoint.pendingTokens!!
                    backfillEnd = clock.instant()
                    tokenRepository.markBackfillStarted(backfillEnd)
                }
                else -> {
                    // The backfill had already started, so its stored end is reused and the
                    // resumed run reads the same window as the interrupted one.
                    pendingTokens = checkpoint.pendingTokens!!
                    backfillEnd = Instant.parse(checkpoint.bootstrapBackfillEndUtc!!)
                }
            }
            // An optional stream whose grant went away since its token was taken is left out.
            val grantedKeys = grantedOptional.map { it.key }.toSet()
            // Active keys are always kept, and an optional key is kept only while still granted.
            // For example, pending keys for steps, heart rate and a revoked optional stream leave
            // steps and heart rate to read and promote.
            val keys = pendingTokens.keys.filter { !OptionalMeasurementStreams.isOptionalKey(it) || it in grantedKeys }
            // With BACKFILL_WINDOW at 30 days, an end at time T gives a read from T minus 30 days
            // up to T.
            val backfillStart = backfillEnd.minus(BACKFILL_WINDOW)
            onProgress(SyncProgress.Started(backfillStart, backfillEnd))

            // One INITIAL pipeline and one page handler serve every stream of the backfill.
            val pipeline = startPipeline(TransportSyncType.INITIAL)
            val pageHandler = ExtensionOnboardingPageHandler(recordReadCounters, pipeline, mergePipelineCounters, mergePipelineOutcome)
            var allRead = true
            for (key in keys) {
                // A key with no bootstrap reader is skipped without a failure. Because it stays in
                // keys, it is still promoted below.
                val read = bootstrapReadFor(key) ?: continue
                // readWindow comes before the && so every stream is read even after one has
                // failed. Written as allRead && readWindow(...), the later streams would be
                // skipped once allRead turned false.
                allRead = readWindow(metricOf(key), read, backfillStart, backfillEnd, pageHandler) && allRead
            }
            // The pipeline is flushed before allRead is checked, so records from the streams that
            // did read reach the backend either way. A flush failure throws here and leaves the
            // bootstrap pending.
            finishPipeline(pipeline)
            // A stream missing from the backfill could never be read again through its token, so
            // the bootstrap stays pending and resumes on the next run.
            if (!allRead) {
                // failedMetrics names each metric whose read failed, in read order.
                val error = "Health Connect read failed during the bootstrap backfill for: ${failedMetrics.joinToString(", ")}"
                return SyncOutcome.RetryableFailure(buildSummary(), error)
            }
            // Only the keys that were read are promoted, so a pending optional token removed by
            // the grant filter is not kept.
            tokenRepository.promoteToIncrementalReady(SyncTokenSet.from(pendingTokens.asMap().filterKeys { it in keys }))
            return SyncOutcome.Success(buildSummary())
        }

        // Onboards one stream that has no durable token: its own pending token and backfill end,
        // the backfill, then promotion of that token alone.
        suspend fun onboard(key: String) {
            // A key needs both an extension reader and a change stream; if either is missing, no
            // token is taken and the key stays without one.
            val read = extensionReadFor(key) ?: return
            val stream = changeStreamFor(key) ?: return
            // A pending token left by an earlier onboarding whose read failed is reused together
            // with its stored backfill end, so the retry covers the same window.
            var token = tokenRepository.getPendingExtensionToken(key)
            val backfillEnd: Instant
            if (token == null) {
                token = changesReader.acquireChangesTokenForType(stream.recordClass)
                backfillEnd = clock.instant()
                // As in bootstrap, the token is taken before the backfill end and is stored with
                // it before any data is read.
                tokenRepository.persistPendingExtensionToken(key, token, backfillEnd)
            } else {
                // If a pending token exists but no end was stored, the current time becomes the
                // end.
                backfillEnd = tokenRepository.getExtensionBackfillEndUtc(key)?.let { Instant.parse(it) } ?: clock.instant()
            }
            val pipeline = startPipeline(TransportSyncType.INITIAL)
            val pageHandler = ExtensionOnboardingPageHandler(recordReadCounters, pipeline, mergePipelineCounters, mergePipelineOutcome)
            // The onboarding window reaches BACKFILL_WINDOW back from this stream's own end, not
            // from a shared one.
            val readOk = readWindow(stream.metric, read, backfillEnd.minus(BACKFILL_WINDOW), backfillEnd, pageHandler)
            // The flush runs even after a failed read. A flush failure throws before promotion and
            // leaves the token pending.
            finishPipeline(pipeline)
            // A failed read leaves the token pending, so the next run retries this stream's
            // backfill instead of starting incremental reads that would miss that window.
            if (readOk) tokenRepository.promoteExtensionToken(key, token)
        }

        // Drains changes for every durable stream still wanted, flushes once, stores the new
        // tokens, then onboards the streams that lack one.
        suspend fun incremental(): SyncOutcome {
            // INCREMENTAL_READY must carry durable tokens; if they are absent, the
            // NullPointerException ends the run as a TerminalFailure.
            val durableTokens = checkpoint.durableTokens!!
            val grantedKeys = OptionalMeasurementStreams.grantedIn(OptionalMeasurementStreams.safeGranted(grantedPermissions))
                .map { it.key }.toSet()
            val now = clock.instant()
            // Incremental reads have no time window, so Started gets the current time as both
            // bounds.
            onProgress(SyncProgress.Started(now, now))
            // A measurement stream whose grant was withdrawn stops being kept.
            for (stream in OptionalMeasurementStreams.ALL) {
                // A stream is dropped when its grant is gone and it holds a durable or a pending
                // token; a revoked stream with neither is left alone.
                if (stream.key !in grantedKeys &&
                    (durableTokens.containsKey(stream.key) || tokenRepository.getPendingExtensionToken(stream.key) != null)
                ) {
                    tokenRepository.dropOptionalToken(stream.key)
                }
            }

            val pipeline = startPipeline(TransportSyncType.INCREMENTAL)
            // One INCREMENTAL pipeline takes the changes of every stream, and ChangeItemHandler
            // counts each item through changesCounters.
            val itemHandler = ChangeItemHandler(changesCounters, pipeline)
            // New tokens are collected here and written only after the shared pipeline has
            // flushed.
            val candidateTokens = mutableMapOf<String, String>()
            for ((key, token) in durableTokens.asMap()) {
                // Optional keys are checked against the grants read above, so a stream just
                // dropped is not drained in this run.
                if (OptionalMeasurementStreams.isOptionalKey(key) && key !in grantedKeys) continue
                // A key with no known change stream is skipped, and its token stays as it was.
                val stream = changeStreamFor(key) ?: continue
                onProgress(SyncProgress.ReadingRecords(stream.metric))
                val result = try {
                    // The drain starts at the stream's durable token and hands every change to
                    // itemHandler.
                    changesReader.drainTypeStream(stream.recordClass, stream.transportType, token) { item -> itemHandler(item) }
                } catch (e: IOException) {
                    onMetricFailed(stream.metric, e.message ?: e::class.java.simpleName)
                    continue
                }
                // Success yields the token to keep. A protocol failure is recorded like an I/O
                // failure and likewise keeps the old token.
                when (result) {
                    is StreamDrainResult.Success -> candidateTokens[key] = result.finalNextToken
                    is StreamDrainResult.ProtocolFailure -> onMetricFailed(stream.metric, result.error)
                    // An expired token cannot be drained further. The counters gathered so far are
                    // folded, the checkpoint is marked for reconciliation and the run ends; the
                    // pipeline is not flushed and no candidate token is written.
                    StreamDrainResult.TokenExpired -> {
                        mergePipelineCounters(pipeline)
                        tokenRepository.markReconciliationRequired()
                        throw SyncTerminationException(
                            mergePipelineOutcome(
                                SyncOutcome.TerminalFailure(
                                    SyncSummary(),
                                    "Health Connect changes token expired for ${stream.metric}; reconciliation required",
                                ),
                            ),
                        )
                    }
                }
            }
            // If the flush fails it throws, so none of the candidate tokens below is written and
            // the next run drains again from the old tokens.
            finishPipeline(pipeline)
            // Every change read is now at the backend, so the new tokens can be kept.
            for ((key, token) in candidateTokens) {
                // Each stream that drained cleanly has its new token stored through
                // promoteExtensionToken, the same call onboarding uses; a stream that failed keeps
                // its old one.
                tokenRepository.promoteExtensionToken(key, token)
            }

            // The streams to onboard are the active required keys and the granted optional keys
            // that have no durable token, such as a newly granted optional stream.
            val onboardKeys = (SyncTokenSet.ACTIVE_REQUIRED_KEYS + grantedKeys).filter { !durableTokens.containsKey(it) }
            for (key in onboardKeys) {
                // Each onboarding runs its own pipeline after the incremental flush, so a failure
                // there cannot undo the tokens already stored above.
                onboard(key)
            }

            // The run is retryable only when no stream drained successfully and some metric
            // failed, onboarding failures included. For example, steps failing while heart rate
            // succeeds gives Success, with steps listed in failedMetrics.
            if (candidateTokens.isEmpty() && failedMetrics.isNotEmpty()) {
                val error = "Health Connect transient I/O or service failure for: ${failedMetrics.joinToString(", ")}"
                return SyncOutcome.RetryableFailure(buildSummary(), error)
            }
            return SyncOutcome.Success(buildSummary())
        }

        return try {
            // INCREMENTAL_READY drains changes. Every other phase that got this far goes to
            // bootstrap, whose when handles UNINITIALIZED and BOOTSTRAP_TOKENS_PERSISTED and
            // treats any other phase as a started backfill.
            if (checkpoint.phase == SyncPhase.INCREMENTAL_READY) incremental() else bootstrap()
        } catch (e: SyncTerminationException) {
            // The active pipeline's counters are merged at most once, however the run ended.
            activePipeline.element?.let { mergePipelineCounters(it) }
            // The thrown outcome's summary is replaced with the run's summary, built after the
            // fold above.
            mergePipelineOutcome(e.outcome)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch can turn it into a
            // TerminalFailure, so coroutine cancellation still propagates.
            throw e
        } catch (e: SecurityException) {
            // This fold does nothing if finishPipeline already merged the active pipeline, thanks
            // to the flag.
            activePipeline.element?.let { mergePipelineCounters(it) }
            // The message is added to diagnostics before the summary is built, so it appears in
            // the returned summary.
            val error = "Health Connect permissions revoked during sync: ${e.message}"
            diagnostics += error
            SyncOutcome.PermissionRevoked(buildSummary(), error)
        } catch (e: IOException) {
            // I/O failures outside a single stream's read, such as token acquisition, end the
            // whole run as retryable.
            activePipeline.element?.let { mergePipelineCounters(it) }
            val error = "Health Connect transient I/O or service failure: ${e.message}"
            diagnostics += error
            SyncOutcome.RetryableFailure(buildSummary(), error)
        } catch (e: Exception) {
            activePipeline.element?.let { mergePipelineCounters(it) }
            // Any other exception ends the run as a terminal failure, for example a
            // NullPointerException from a missing checkpoint field or a DateTimeParseException
            // from a stored backfill end.
            val error = "Sync failed with exception: ${e.message}"
            diagnostics += error
            SyncOutcome.TerminalFailure(buildSummary(), error)
        }
    }

    // Bootstrap readers cover all eight active keys. Any other key is looked up among the optional
    // streams, and an unknown key gives null and is skipped.
    private fun bootstrapReadFor(key: String): PageRead? = when (key) {
        SyncTokenSet.KEY_STEPS -> BootstrapStepsReader(recordReader)
        SyncTokenSet.KEY_HEART_RATE -> BootstrapHeartRateReader(recordReader)
        SyncTokenSet.KEY_OXYGEN_SATURATION -> BootstrapOxygenSaturationReader(recordReader)
        SyncTokenSet.KEY_SLEEP -> BootstrapSleepReader(recordReader)
        SyncTokenSet.KEY_EXERCISE -> BootstrapExerciseReader(recordReader)
        SyncTokenSet.KEY_HRV -> BootstrapHeartRateVariabilityReader(recordReader)
        SyncTokenSet.KEY_WEIGHT -> BootstrapWeightReader(recordReader)
        SyncTokenSet.KEY_RESTING_HEART_RATE -> BootstrapRestingHeartRateReader(recordReader)
        else -> OptionalMeasurementStreams.byKey(key)?.let { BackfilledReadFunction(it, this) }
    }

    // Only the active extensions and the optional streams are ever onboarded after bootstrap.
    private fun extensionReadFor(key: String): PageRead? = when (key) {
        // Steps, heart rate, oxygen saturation, sleep and exercise fall to the else branch and
        // give null unless byKey knows them, in which case onboard returns at once.
        SyncTokenSet.KEY_HRV -> HeartRateVariabilityReader(recordReader)
        SyncTokenSet.KEY_WEIGHT -> ExtensionWeightReader(recordReader)
        SyncTokenSet.KEY_RESTING_HEART_RATE -> ExtensionRestingHeartRateReader(recordReader)
        else -> OptionalMeasurementStreams.byKey(key)?.let { ExtensionReadFunction(it, this) }
    }

    /** Carries a finished outcome out of the page and change callbacks. */
    internal class SyncTerminationException(val outcome: SyncOutcome) : Exception()

    /** What a stream's changes are read as: its metric name, record class and transport type. */
    private class ChangeStream(
        val metric: String,
        val recordClass: KClass<out Record>,
        val transportType: TransportRecordType,
    )

    companion object {
        /**
         * The SecretStore name under which the backend bearer token is kept.
         */
        const val TOKEN_KEY: String = "backend_bearer_token"

        /** How far back a bootstrap or an onboarded stream is read, up to its backfill end. */
        val BACKFILL_WINDOW: Duration = Duration.ofDays(30)

        /**
         * The metric strings here are the names that progress events, failedMetrics and
         * diagnostics show for each active stream.
         */
        private val ACTIVE_STREAMS: Map<String, ChangeStream> = mapOf(
            SyncTokenSet.KEY_STEPS to ChangeStream("StepsRecord", StepsRecord::class, TransportRecordType.STEPS_RECORD),
            SyncTokenSet.KEY_HEART_RATE to ChangeStream("HeartRateRecord", HeartRateRecord::class, TransportRecordType.HEART_RATE_RECORD),
            SyncTokenSet.KEY_OXYGEN_SATURATION to
                ChangeStream("OxygenSaturationRecord", OxygenSaturationRecord::class, TransportRecordType.OXYGEN_SATURATION_RECORD),
            SyncTokenSet.KEY_SLEEP to ChangeStream("SleepSessionRecord", SleepSessionRecord::class, TransportRecordType.SLEEP_SESSION_RECORD),
            SyncTokenSet.KEY_EXERCISE to
                ChangeStream("ExerciseSessionRecord", ExerciseSessionRecord::class, TransportRecordType.EXERCISE_SESSION_RECORD),
            SyncTokenSet.KEY_HRV to
                ChangeStream("HeartRateVariabilityRmssdRecord", HeartRateVariabilityRmssdRecord::class, TransportRecordType.HRV_RECORD),
            SyncTokenSet.KEY_WEIGHT to ChangeStream("WeightRecord", WeightRecord::class, TransportRecordType.WEIGHT_RECORD),
            SyncTokenSet.KEY_RESTING_HEART_RATE to
                ChangeStream("RestingHeartRateRecord", RestingHeartRateRecord::class, TransportRecordType.RESTING_HEART_RATE_RECORD),
        )

        /**
         * Active keys are looked up in the fixed table first. An optional key gets a fresh
         * ChangeStream built from its stream description on every call.
         */
        private fun changeStreamFor(key: String): ChangeStream? =
            ACTIVE_STREAMS[key]
                ?: OptionalMeasurementStreams.byKey(key)?.let { ChangeStream(it.metric, it.recordClass, it.transportType) }

        /**
         * An unknown key is reported under the key itself.
         */
        private fun metricOf(key: String): String = changeStreamFor(key)?.metric ?: key

        /** The run totals and lists as a summary; the lists are copied. */
        internal fun buildSummary(
            totalRecordsRead: Ref.IntRef,
            totalMapped: Ref.IntRef,
            totalSkipped: Ref.IntRef,
            totalRejectedPreFlight: Ref.IntRef,
            pipelineDispatched: Ref.IntRef,
            pipelineInserted: Ref.IntRef,
            pipelineUpdated: Ref.IntRef,
            pipelineDeduplicated: Ref.IntRef,
            pipelineStaleIgnored: Ref.IntRef,
            pipelineDeleted: Ref.IntRef,
            pipelineAlreadyAbsent: Ref.IntRef,
            pipelineRejected: Ref.IntRef,
            changesObserved: Ref.IntRef,
            changesUpserted: Ref.IntRef,
            changesDeleted: Ref.IntRef,
            changesSkipped: Ref.IntRef,
            changesRejected: Ref.IntRef,
            diagnostics: List<String>,
            failedMetrics: List<String>,
        ): SyncSummary = SyncSummary(
            totalRecordsRead = totalRecordsRead.element,
            totalRecordsMapped = totalMapped.element,
            totalRecordsSkipped = totalSkipped.element,
            totalRecordsRejectedPreFlight = totalRejectedPreFlight.element,
            totalBatchesDispatched = pipelineDispatched.element,
            totalBackendInserted = pipelineInserted.element,
            totalBackendUpdated = pipelineUpdated.element,
            totalBackendDeduplicated = pipelineDeduplicated.element,
            totalBackendStaleIgnored = pipelineStaleIgnored.element,
            totalBackendDeleted = pipelineDeleted.element,
            totalBackendAlreadyAbsent = pipelineAlreadyAbsent.element,
            totalBackendRejected = pipelineRejected.element,
            changesObserved = changesObserved.element,
            changesUpserted = changesUpserted.element,
            changesDeleted = changesDeleted.element,
            changesSkipped = changesSkipped.element,
            changesRejected = changesRejected.element,
            diagnostics = diagnostics.toList(),
            failedMetrics = failedMetrics.toList(),
        )

        /**
         * Folds a pipeline's counters and diagnostics into the run totals. The pipeline in the
         * [activePipeline] slot is folded once only: [activePipelineMerged] records that it was.
         */
        internal fun mergePipelineCounters(
            activePipeline: Ref.ObjectRef<BatchStreamingPipeline?>,
            activePipelineMerged: Ref.BooleanRef,
            pipelineDispatched: Ref.IntRef,
            pipelineInserted: Ref.IntRef,
            pipelineUpdated: Ref.IntRef,
            pipelineDeduplicated: Ref.IntRef,
            pipelineStaleIgnored: Ref.IntRef,
            pipelineDeleted: Ref.IntRef,
            pipelineAlreadyAbsent: Ref.IntRef,
            pipelineRejected: Ref.IntRef,
            diagnostics: MutableList<String>,
            pipeline: BatchStreamingPipeline,
        ) {
            // Identity, not equality, decides whether this is the slot's pipeline; a pipeline no
            // longer in the slot is folded every time it is passed in.
            val isActive = pipeline === activePipeline.element
            // For example, finishPipeline folds an active pipeline that dispatched 3 batches and
            // sets the flag. A catch block then calls again and returns here, so the total stays 3
            // instead of 6.
            if (isActive && activePipelineMerged.element) return
            pipelineDispatched.element += pipeline.batchesDispatched
            pipelineInserted.element += pipeline.backendInserted
            pipelineUpdated.element += pipeline.backendUpdated
            pipelineDeduplicated.element += pipeline.backendDeduplicated
            pipelineStaleIgnored.element += pipeline.backendStaleIgnored
            pipelineDeleted.element += pipeline.backendDeleted
            pipelineAlreadyAbsent.element += pipeline.backendAlreadyAbsent
            pipelineRejected.element += pipeline.backendRejected
            // The pipeline's diagnostics go after those already in the run's list, in fold order.
            diagnostics += pipeline.diagnostics
            if (isActive) activePipelineMerged.element = true
        }

        /**
         * Keeps the outcome's type, error and status code, with the run's summary in place of its
         * own. Busy passes through.
         */
        internal fun mergePipelineOutcome(
            totalRecordsRead: Ref.IntRef,
            totalMapped: Ref.IntRef,
            totalSkipped: Ref.IntRef,
            totalRejectedPreFlight: Ref.IntRef,
            pipelineDispatched: Ref.IntRef,
            pipelineInserted: Ref.IntRef,
            pipelineUpdated: Ref.IntRef,
            pipelineDeduplicated: Ref.IntRef,
            pipelineStaleIgnored: Ref.IntRef,
            pipelineDeleted: Ref.IntRef,
            pipelineAlreadyAbsent: Ref.IntRef,
            pipelineRejected: Ref.IntRef,
            changesObserved: Ref.IntRef,
            changesUpserted: Ref.IntRef,
            changesDeleted: Ref.IntRef,
            changesSkipped: Ref.IntRef,
            changesRejected: Ref.IntRef,
            diagnostics: List<String>,
            failedMetrics: List<String>,
            outcome: SyncOutcome,
        ): SyncOutcome {
            // The summary is built when the outcome is merged, so it holds the totals as they
            // stand at that call.
            val summary = buildSummary(
                totalRecordsRead, totalMapped, totalSkipped, totalRejectedPreFlight,
                pipelineDispatched, pipelineInserted, pipelineUpdated, pipelineDeduplicated,
                pipelineStaleIgnored, pipelineDeleted, pipelineAlreadyAbsent, pipelineRejected,
                changesObserved, changesUpserted, changesDeleted, changesSkipped, changesRejected,
                diagnostics, failedMetrics,
            )
            // Each case copies the outcome's error, and for the two failure types also its status
            // code; PermissionRevoked carries no status code here.
            return when (outcome) {
                is SyncOutcome.Success -> SyncOutcome.Success(summary)
                is SyncOutcome.PermissionRevoked -> SyncOutcome.PermissionRevoked(summary, outcome.error)
                is SyncOutcome.RetryableFailure -> SyncOutcome.RetryableFailure(summary, outcome.error, outcome.statusCode)
                is SyncOutcome.TerminalFailure -> SyncOutcome.TerminalFailure(summary, outcome.error, outcome.statusCode)
                SyncOutcome.Busy -> SyncOutcome.Busy
            }
        }

        /** Records a metric whose Health Connect read failed; the run goes on with the others. */
        internal fun onMetricFailed(
            failedMetrics: MutableList<String>,
            diagnostics: MutableList<String>,
            metric: String,
            message: String,
        ) {
            // failedMetrics keeps the bare name for the retry message, while diagnostics keeps the
            // name with its error text.
            failedMetrics += metric
            diagnostics += "Health Connect read failed for $metric: $message"
        }

        /**
         * Counts one change (observed, upserted, deleted, skipped, rejected) and feeds its
         * operation to the changes pipeline; a failed feed ends the run with its outcome.
         */
        internal suspend fun handleItem(
            changesCounters: (Int, Int, Int, Int, Int) -> Unit,
            changesPipeline: BatchStreamingPipeline,
            item: ChangeItem,
        ) {
            // Every item counts once as observed, plus exactly one of upserted, deleted, skipped
            // or rejected.
            when (item) {
                is ChangeItem.Operation -> {
                    val op = item.operation
                    // A DeleteOperation counts as deleted, and any other operation counts as an
                    // upsert.
                    if (op is DeleteOperation) changesCounters(1, 0, 1, 0, 0) else changesCounters(1, 1, 0, 0, 0)
                    // Only operations reach the pipeline; skipped and rejected items are counted
                    // and go no further.
                    val feedResult = changesPipeline.feedOperation(op)
                    // The raw feed outcome is thrown, and the run's summary is attached where
                    // executeSync catches SyncTerminationException.
                    if (feedResult is PipelineFeedResult.Failure) throw SyncTerminationException(feedResult.outcome)
                }
                is ChangeItem.Skipped -> changesCounters(1, 0, 0, 1, 0)
                is ChangeItem.Rejected -> changesCounters(1, 0, 0, 0, 1)
            }
        }
    }
}
