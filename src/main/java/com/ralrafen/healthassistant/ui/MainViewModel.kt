/*
 * Keeps the main screen's state in one StateFlow and turns user actions into Health Connect reads,
 * backend uploads, settings writes and background-sync scheduling. Every write replaces the
 * current MainUiState with a copy, so fields an action does not name keep their values; loadState
 * re-reads permissions, config, device key, checkpoint and history and merges them the same way.
 * The upload entry points build new coordinators on demand, all sharing sharedRunGate, take
 * uploadMutex with tryLock, run in viewModelScope and turn each SyncOutcome into status or error
 * text. The permission-result handlers call setBackgroundSyncEnabled(true) only while
 * pendingBackgroundEnableIntent is set.
 */
package com.ralrafen.healthassistant.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.config.SyncHistoryRepository
import com.ralrafen.healthassistant.config.SyncObservabilityRepository
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.config.SyncTokenRepository
import com.ralrafen.healthassistant.healthconnect.HealthConnectChangesReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectInventoryReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectManager
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectScalarReader
import com.ralrafen.healthassistant.healthconnect.HealthDataInventory
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.network.NetworkPolicy
import com.ralrafen.healthassistant.security.SecretStore
import com.ralrafen.healthassistant.sync.EventSyncCoordinator
import com.ralrafen.healthassistant.sync.IncrementalSyncCoordinator
import com.ralrafen.healthassistant.sync.OptionalMeasurementStreams
import com.ralrafen.healthassistant.sync.ScalarSyncCoordinator
import com.ralrafen.healthassistant.sync.SyncOutcome
import com.ralrafen.healthassistant.sync.SyncProgress
import com.ralrafen.healthassistant.sync.SyncRunGate
import com.ralrafen.healthassistant.worker.BackgroundSyncScheduler
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the application's main user interface state and handles user interactions.
 *
 * `uploadMutex` guards the upload lifecycle, so that two uploads or syncs started
 * from this screen never run at the same time; a request made while one is running
 * is ignored.
 */
class MainViewModel(
    private val healthConnectManager: HealthConnectManager,
    internal val configRepository: BridgeConfigRepository,
    internal val secretStore: SecretStore,
    private val syncCoordinatorProvider: (() -> ScalarSyncCoordinator)? = null,
    private val eventCoordinatorProvider: (() -> EventSyncCoordinator)? = null,
    private val incrementalCoordinatorProvider: (() -> IncrementalSyncCoordinator)? = null,
    private val tokenRepository: SyncTokenRepository? = null,
    private val observabilityRepository: SyncObservabilityRepository? = null,
    internal val backgroundSyncScheduler: BackgroundSyncScheduler? = null,
    internal val networkPolicy: NetworkPolicy = NetworkPolicy.PRODUCTION,
    /** Run gate handed to every coordinator this view model builds. */
    private val sharedRunGate: SyncRunGate = SyncRunGate(),
    private val syncHistoryRepository: SyncHistoryRepository? = null,
    private val defaultBackendUrl: String = "",
    private val inventoryProvider: (suspend () -> HealthDataInventory)? =
        null
) : ViewModel() {

    /**
     * loadState later replaces backendUrl from the stored config. Until then both fields hold
     * defaultBackendUrl.
     */
    internal val _uiState = MutableStateFlow(MainUiState(backendUrl = defaultBackendUrl, defaultBackendUrl = defaultBackendUrl))
    /**
     * Read-only view for the UI; every write in this class goes through _uiState and replaces the
     * whole value with a copy.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Acquired only with tryLock, so a second request returns at once instead of waiting. Each
     * method that takes it releases it on one of two paths: directly when no coordinator could be
     * built, or otherwise in the finally of the launched coroutine, whether the run succeeds,
     * fails or throws.
     */
    private val uploadMutex = Mutex()

    init {
        // Starts the first refresh in its own coroutine, so uiState holds only the constructor
        // defaults until that coroutine publishes.
        loadState()
        val observabilityRepo = observabilityRepository
        if (observabilityRepo != null) {
            // Collects for as long as viewModelScope lives and hands each emitted observability
            // state to an ObservabilityCollector bound to this view model.
            viewModelScope.launch {
                try {
                    // An exception ends this collection for the rest of the view model's life;
                    // nothing restarts it and no error reaches uiState.
                    observabilityRepo.stateFlow.collect(ObservabilityCollector(this@MainViewModel))
                } catch (e: Exception) {
                    // Collection errors are ignored.
                }
            }
        }

        val scheduler = backgroundSyncScheduler
        if (scheduler != null) {
            viewModelScope.launch {
                try {
                    // Same pattern for work info updates: a WorkInfoCollector receives each
                    // emission, and an exception stops collection without any retry.
                    scheduler.getWorkInfosFlow().collect(WorkInfoCollector(this@MainViewModel))
                } catch (e: Exception) {
                    // Collection errors are ignored.
                }
            }
        }
    }

    /**
     * Reads every permission flag, the stored config and the device key, then the optional
     * checkpoint, observability state and foreground history, and publishes them in one assignment
     * with isLoaded set. A null from an optional read keeps the field's current value through the
     * ?: fallbacks, so a missing repository or a failed read never clears what the screen already
     * shows. A failure in any of the required reads lands in the catch instead.
     */
    fun loadState() {
        viewModelScope.launch {
            try {
                val sdkStatus = healthConnectManager.getSdkStatus()
                val grantedPermissions = healthConnectManager.getCoreGrantedPermissions()
                val hasAllPermissions =
                    healthConnectManager.hasAllPermissions()
                val hasScalarPermissions = healthConnectManager.hasScalarPermissions()
                val hasEventPermissions = healthConnectManager.hasEventPermissions()
                val hasBackgroundReadPermission = healthConnectManager.hasBackgroundReadPermission()
                val isBackgroundReadFeatureAvailable = healthConnectManager.isBackgroundReadFeatureAvailable()

                val config = configRepository.getConfig()
                // Only presence is used: the secret never enters uiState, and hasTokenConfigured
                // is true for any non-blank value.
                val token = secretStore.getSecret(TOKEN_KEY)

                // Each optional read has its own try, so one failing repository turns into a null
                // for that source only and does not abort the whole load.
                val checkpoint = try { tokenRepository?.getCheckpointState() } catch (e: Exception) { null }
                val obsState = try { observabilityRepository?.getState() } catch (e: Exception) { null }
                val foregroundHistory = try { syncHistoryRepository?.getForegroundRecord() } catch (e: Exception) { null }
                // Taken after all the suspending reads above, so changes that other coroutines
                // made in the meantime are carried forward rather than overwritten by an older
                // snapshot.
                val foreground = _uiState.value.copy(
                    foregroundLastSuccessUtc = foregroundHistory?.lastSuccessUtc ?: _uiState.value.foregroundLastSuccessUtc,
                    foregroundLastRecordsSent = foregroundHistory?.lastRecordsSent ?: _uiState.value.foregroundLastRecordsSent
                )

                // Replaces the defaultBackendUrl placeholder with the stored backendBaseUrl;
                // grantedPermissionsCount is just the size of the granted core set.
                _uiState.value = foreground.copy(
                    sdkStatus = sdkStatus,
                    grantedPermissionsCount = grantedPermissions.size,
                    hasPermissions = hasAllPermissions,
                    hasScalarPermissions = hasScalarPermissions,
                    hasEventPermissions = hasEventPermissions,
                    hasBackgroundPermission = hasBackgroundReadPermission,
                    isBackgroundFeatureAvailable = isBackgroundReadFeatureAvailable,
                    backendUrl = config.backendBaseUrl,
                    hasTokenConfigured = !token.isNullOrBlank(),
                    clientDeviceId = config.clientDeviceId,
                    syncPhase = checkpoint?.phase ?: _uiState.value.syncPhase,
                    backgroundUserEnabled = obsState?.userEnabled ?: _uiState.value.backgroundUserEnabled,
                    backgroundLastAttemptUtc = obsState?.lastAttemptUtc ?: _uiState.value.backgroundLastAttemptUtc,
                    backgroundLastSuccessUtc = obsState?.lastSuccessUtc ?: _uiState.value.backgroundLastSuccessUtc,
                    backgroundLastStatus = obsState?.lastStatus ?: _uiState.value.backgroundLastStatus,
                    backgroundLastError = obsState?.lastError ?: _uiState.value.backgroundLastError,
                    backgroundLastSummary = obsState?.lastSummary ?: _uiState.value.backgroundLastSummary,
                    backgroundPauseReason = obsState?.pauseReason ?: _uiState.value.backgroundPauseReason,
                    isLoaded = true
                )
            } catch (e: Exception) {
                // Everything read so far is discarded, but isLoaded is still set so the screen
                // leaves its loading state and shows the error.
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Failed to load settings: ${e.message}",
                    isLoaded = true
                )
            }
        }
    }

    /**
     * Runs a foreground incremental sync on open only when the checkpoint is
     * INCREMENTAL_READY, all permissions are granted, a backend URL and device
     * key are set, and [isOpenSyncDue] says the newest recorded success is
     * missing or at least [OPEN_SYNC_MIN_GAP] old.
     */
    fun syncOnOpenIfDue(now: Instant = Instant.now()) {
        // Quick exit on the current flag; syncIncremental still takes uploadMutex, which is what
        // keeps two runs from this screen apart.
        if (_uiState.value.isUploading) return
        viewModelScope.launch {
            try {
                // Only a completed bootstrap may drive open-sync.
                val phase = tokenRepository?.getCheckpointState()?.phase ?: return@launch
                if (phase != SyncPhase.INCREMENTAL_READY) return@launch
                // Each missing prerequisite ends the coroutine without touching uiState, so no
                // error or status appears for a skipped open-sync.
                if (!healthConnectManager.hasAllPermissions()) return@launch
                val config = configRepository.getConfig()
                if (config.backendBaseUrl.isBlank()) return@launch
                val token = secretStore.getSecret(TOKEN_KEY)
                if (token.isNullOrBlank()) return@launch

                // Both the foreground and the background success times count.
                val foregroundLastSuccess = try {
                    // A failed history read counts as no foreground success instead of aborting;
                    // cancellation is rethrown so the coroutine still stops when the scope ends.
                    syncHistoryRepository?.getForegroundRecord()?.lastSuccessUtc
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    null
                }
                // The background success time comes from the observability state, so a recent
                // background run also postpones open-sync.
                val backgroundLastSuccess = try {
                    observabilityRepository?.getState()?.lastSuccessUtc
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    null
                }
                // Example: a foreground success 10 minutes ago and a background success 40 minutes
                // ago give a newest age of 10 minutes, under the 15-minute gap, so nothing runs;
                // with both null the check returns true and a sync starts.
                if (!isOpenSyncDue(listOf(foregroundLastSuccess, backgroundLastSuccess), now)) {
                    return@launch
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Cancellation is not a failure and must propagate.
                throw ce
            } catch (e: Exception) {
                // A config or permission read failed: skip the open-sync.
                return@launch
            }
            // Called outside the try so that syncIncremental handles its own outcomes and errors;
            // it takes uploadMutex with tryLock, so a manual run started meanwhile turns this into
            // a no-op.
            syncIncremental()
        }
    }

    /**
     * Builds a new coordinator on every call; nothing is cached. An injected provider wins
     * outright; otherwise a Health Connect client is required, and null from getClient yields
     * null, which callers report as Health Connect being unavailable. The coordinator receives
     * sharedRunGate, the same gate passed to every coordinator built here.
     */
    private fun getOrCreateCoordinator(): ScalarSyncCoordinator? {
        syncCoordinatorProvider?.let { return it() }
        val client = healthConnectManager.getClient()
        if (client == null) return null
        val reader = HealthConnectScalarReader(client)
        val ingestionClient = BackendIngestionClient(
            networkPolicy = networkPolicy
        )
        return ScalarSyncCoordinator(
            reader = reader,
            ingestionClient = ingestionClient,
            configRepository = configRepository,
            secretStore = secretStore,
            sharedRunMutex = sharedRunGate,
            // Optional measurement streams are limited to the granted permissions.
            grantedPermissions =
                OptionalMeasurementStreams
                    .grantedPermissionsOf(client)
        )
    }

    /**
     * Same construction as getOrCreateCoordinator, but with a record reader and no
     * granted-permission set; it also builds a new instance on each call and shares the run gate.
     */
    private fun getOrCreateEventCoordinator(): EventSyncCoordinator? {
        eventCoordinatorProvider?.let { return it() }
        val client = healthConnectManager.getClient()
        if (client == null) return null
        val reader = HealthConnectRecordReader(client)
        val ingestionClient = BackendIngestionClient(
            networkPolicy = networkPolicy
        )
        return EventSyncCoordinator(
            reader = reader,
            ingestionClient = ingestionClient,
            configRepository = configRepository,
            secretStore = secretStore,
            sharedRunMutex = sharedRunGate
        )
    }

    /**
     * Needs both a Health Connect client and tokenRepository. A missing repository returns null
     * only after the readers and ingestion client are built, and callers report that the same way
     * as a missing client.
     */
    private fun getOrCreateIncrementalCoordinator(): IncrementalSyncCoordinator? {
        incrementalCoordinatorProvider?.let { return it() }
        val client = healthConnectManager.getClient()
        if (client == null) return null
        val reader = HealthConnectRecordReader(client)
        val changesReader = HealthConnectChangesReader(client)
        val ingestionClient = BackendIngestionClient(
            networkPolicy = networkPolicy
        )
        val repo = tokenRepository ?: return null
        return IncrementalSyncCoordinator(
            recordReader = reader,
            changesReader = changesReader,
            ingestionClient = ingestionClient,
            configRepository = configRepository,
            secretStore = secretStore,
            tokenRepository = repo,
            runGate = sharedRunGate,
            grantedPermissions =
                OptionalMeasurementStreams
                    .grantedPermissionsOf(client)
        )
    }

    /**
     * Runs one incremental sync, on a user request or from syncOnOpenIfDue. The lock is taken
     * before the coordinator is built, so a build failure must release it on the early-return
     * path; once the coroutine is launched, its finally owns the release. Every outcome branch
     * clears isUploading and the progress message and calls loadState to refresh permissions,
     * checkpoint phase and history.
     */
    fun syncIncremental() {
        // Returns silently when another upload or sync from this screen holds the lock; uiState
        // does not change.
        if (!uploadMutex.tryLock()) return
        // An exception while building the coordinator is treated like a missing client.
        val coordinator = try {
            getOrCreateIncrementalCoordinator()
        } catch (e: Exception) {
            null
        }
        if (coordinator == null) {
            // Released here because no coroutine, and so no finally, exists on this path.
            uploadMutex.unlock()
            _uiState.value = _uiState.value.copy(
                errorMessage = "Health Connect client unavailable. Please ensure Health Connect is installed.",
                syncProblem = SyncProblem.HEALTH_CONNECT_UNAVAILABLE,
                syncJustSucceeded = false
            )
            return
        }
        viewModelScope.launch {
            try {
                // Clears the previous run's messages, problem kind, success flag and
                // failed-metrics list before the first progress callback, so old results never
                // show next to the new run.
                _uiState.value = _uiState.value.copy(
                    isUploading = true, uploadProgressMessage = "Starting sync...",
                    errorMessage = null, statusMessage = null,
                    syncProblem = null, syncJustSucceeded = false, syncFailedMetrics = emptyList()
                )
                // Progress goes through applyIncrementalSyncProgress with this view model; the
                // call suspends until the sync ends and yields exactly one SyncOutcome.
                val outcome = coordinator.sync { progress ->
                    applyIncrementalSyncProgress(this@MainViewModel, progress)
                }
                when (outcome) {
                    is SyncOutcome.Success -> {
                        val summary = outcome.summary
                        // The same sentCount feeds both the history record and
                        // foregroundLastRecordsSent, so the stored and the displayed values agree.
                        val sentCount = SyncDisplay.recordsSent(summary)
                        val now = Instant.now()
                        try {
                            // A failure to persist history is swallowed so the run still reports
                            // success; only cancellation escapes.
                            syncHistoryRepository?.recordForegroundSuccess(sentCount, now)
                        } catch (ce: kotlinx.coroutines.CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                        }
                        // Refreshes checkpoint phase and history after the record above; the copy
                        // that follows sets the success time directly, so the screen shows it
                        // whether or not that reload has finished.
                        loadState()
                        // failedMetricsNote adds a prefix only when some metric reads failed, and
                        // the backend and change counters are always printed in this fixed order.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "${failedMetricsNote(summary.failedMetrics)}Sync complete across ${summary.totalBatchesDispatched} batch(es): " +
                                    "inserted=${summary.totalBackendInserted}, " +
                                    "updated=${summary.totalBackendUpdated}, " +
                                    "deleted=${summary.totalBackendDeleted}, " +
                                    "deduplicated=${summary.totalBackendDeduplicated}, " +
                                    "stale_ignored=${summary.totalBackendStaleIgnored}, " +
                                    "already_absent=${summary.totalBackendAlreadyAbsent}, " +
                                    "rejected=${summary.totalBackendRejected}, " +
                                    "changes_observed=${summary.changesObserved}, " +
                                    "changes_upserted=${summary.changesUpserted}, " +
                                    "changes_deleted=${summary.changesDeleted}, " +
                                    "changes_skipped=${summary.changesSkipped}, " +
                                    "changes_rejected=${summary.changesRejected}.",
                            foregroundLastSuccessUtc = now.toString(),
                            foregroundLastRecordsSent = sentCount,
                            syncProblem = null,
                            syncJustSucceeded = true,
                            syncFailedMetrics = summary.failedMetrics
                        )
                        // Notified after the UI update and only in this Success branch, so other
                        // outcomes never reach onForegroundSyncSuccess from here.
                        backgroundSyncScheduler?.onForegroundSyncSuccess()
                    }

                    is SyncOutcome.Busy -> {
                        loadState()
                        // Busy is not a failure here: it gets a status line and the SYNC_BUSY
                        // notice, while errorMessage and syncProblem stay cleared from the start
                        // of the run.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "Sync skipped: Another sync is currently in progress.",
                            notice = Notice.SYNC_BUSY
                        )
                    }

                    is SyncOutcome.RetryableFailure -> {
                        val summary = outcome.summary
                        loadState()
                        // Retryable and terminal failures differ only in wording;
                        // SyncProblemClassifier.classify picks the problem kind from the outcome,
                        // and the summary counts show how far the run got before it stopped.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Sync retryable failure: ${outcome.error} (inserted=${summary.totalBackendInserted}, deleted=${summary.totalBackendDeleted}, batches=${summary.totalBatchesDispatched})",
                            syncProblem = SyncProblemClassifier.classify(outcome),
                            syncFailedMetrics = summary.failedMetrics
                        )
                    }

                    is SyncOutcome.TerminalFailure -> {
                        val summary = outcome.summary
                        loadState()
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Sync terminal failure: ${outcome.error} (inserted=${summary.totalBackendInserted}, deleted=${summary.totalBackendDeleted}, batches=${summary.totalBatchesDispatched})",
                            syncProblem = SyncProblemClassifier.classify(outcome),
                            syncFailedMetrics = summary.failedMetrics
                        )
                    }

                    is SyncOutcome.PermissionRevoked -> {
                        loadState()
                        // No failed-metrics list is set for a revoked permission; the loadState
                        // call above re-reads permissions so the screen reflects the lost grant.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Sync stopped: Health Connect permission revoked (${outcome.error})",
                            syncProblem = SyncProblemClassifier.classify(outcome)
                        )
                    }
                }
            } finally {
                // Runs on every exit from the try, including an exception from the coordinator or
                // cancellation, so a finished or aborted run does not keep the lock.
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Uploads recent scalar metrics over the coordinator's default window. Locking matches
     * syncIncremental, but fewer fields change: syncProblem, syncJustSucceeded and
     * syncFailedMetrics are not reset, no foreground history is recorded, and loadState runs only
     * when permission was revoked.
     */
    fun uploadRecentScalars() {
        if (!uploadMutex.tryLock()) return
        // An exception while building the coordinator is treated like a missing client.
        val coordinator = try {
            getOrCreateCoordinator()
        } catch (e: Exception) {
            null
        }
        if (coordinator == null) {
            uploadMutex.unlock()
            _uiState.value = _uiState.value.copy(
                errorMessage = "Health Connect client unavailable. Please ensure Health Connect is installed."
            )
            return
        }
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(
                    isUploading = true, uploadProgressMessage = "Starting scalar upload...",
                    errorMessage = null, statusMessage = null
                )
                // UploadRecentScalarsProgress wraps this view model as the progress callback; no
                // window argument is passed, unlike in uploadLastSevenDays.
                val outcome = coordinator.uploadRecentScalars(onProgress = UploadRecentScalarsProgress(this@MainViewModel))
                when (outcome) {
                    is SyncOutcome.Success -> {
                        val summary = outcome.summary
                        // Reports the backend counters plus two local counts: records skipped and
                        // records rejected before sending.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "Scalar upload complete across ${summary.totalBatchesDispatched} batch(es): " +
                                    "inserted=${summary.totalBackendInserted}, " +
                                    "updated=${summary.totalBackendUpdated}, " +
                                    "deduplicated=${summary.totalBackendDeduplicated}, " +
                                    "stale_ignored=${summary.totalBackendStaleIgnored}, " +
                                    "rejected=${summary.totalBackendRejected}, " +
                                    "locally_skipped=${summary.totalRecordsSkipped}, " +
                                    "locally_rejected=${summary.totalRecordsRejectedPreFlight}."
                        )
                    }

                    is SyncOutcome.Busy -> {
                        // Unlike the Busy branch of syncIncremental, this one raises no notice and
                        // does not call loadState.
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "Upload skipped: Another sync is currently in progress."
                        )
                    }

                    is SyncOutcome.RetryableFailure -> {
                        val summary = outcome.summary
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Upload retryable failure: ${outcome.error} (${summary.totalBackendInserted} inserted, ${summary.totalBatchesDispatched} batches dispatched)"
                        )
                    }

                    is SyncOutcome.TerminalFailure -> {
                        val summary = outcome.summary
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Upload terminal failure: ${outcome.error} (${summary.totalBackendInserted} inserted, ${summary.totalBatchesDispatched} batches dispatched)"
                        )
                    }

                    is SyncOutcome.PermissionRevoked -> {
                        // Only this branch refreshes permissions, so the screen shows the revoked
                        // grant.
                        loadState()
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Upload stopped: Health Connect permission revoked (${outcome.error})"
                        )
                    }
                }
            } finally {
                // Releases the lock on every exit from the try.
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Same locking and outcome handling as uploadRecentScalars, driven by the event coordinator
     * with progress routed through applyRecentEventsUploadProgress.
     */
    fun uploadRecentEvents() {
        if (!uploadMutex.tryLock()) return
        // An exception while building the coordinator is treated like a missing client.
        val coordinator = try {
            getOrCreateEventCoordinator()
        } catch (e: Exception) {
            null
        }
        if (coordinator == null) {
            uploadMutex.unlock()
            _uiState.value = _uiState.value.copy(
                errorMessage = "Health Connect client unavailable. Please ensure Health Connect is installed."
            )
            return
        }
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(
                    isUploading = true, uploadProgressMessage = "Starting event upload...",
                    errorMessage = null, statusMessage = null
                )
                val outcome = coordinator.uploadRecentEvents { progress ->
                    applyRecentEventsUploadProgress(this@MainViewModel, progress)
                }
                when (outcome) {
                    is SyncOutcome.Success -> {
                        val summary = outcome.summary
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "Event upload complete across ${summary.totalBatchesDispatched} batch(es): " +
                                    "inserted=${summary.totalBackendInserted}, " +
                                    "updated=${summary.totalBackendUpdated}, " +
                                    "deduplicated=${summary.totalBackendDeduplicated}, " +
                                    "stale_ignored=${summary.totalBackendStaleIgnored}, " +
                                    "rejected=${summary.totalBackendRejected}, " +
                                    "locally_skipped=${summary.totalRecordsSkipped}, " +
                                    "locally_rejected=${summary.totalRecordsRejectedPreFlight}."
                        )
                    }

                    is SyncOutcome.Busy -> {
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            statusMessage = "Upload skipped: Another sync is currently in progress."
                        )
                    }

                    is SyncOutcome.RetryableFailure -> {
                        val summary = outcome.summary
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Event upload retryable failure: ${outcome.error} (${summary.totalBackendInserted} inserted, ${summary.totalBatchesDispatched} batches dispatched)"
                        )
                    }

                    is SyncOutcome.TerminalFailure -> {
                        val summary = outcome.summary
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Event upload terminal failure: ${outcome.error} (${summary.totalBackendInserted} inserted, ${summary.totalBatchesDispatched} batches dispatched)"
                        )
                    }

                    is SyncOutcome.PermissionRevoked -> {
                        loadState()
                        _uiState.value = _uiState.value.copy(
                            isUploading = false,
                            uploadProgressMessage = null,
                            errorMessage = "Upload stopped: Health Connect permission revoked (${outcome.error})"
                        )
                    }
                }
            } finally {
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Uploads the last [WEEK_UPLOAD_WINDOW] of metrics, then of sleep and
     * workouts when the metrics upload allows it, and afterwards finishes a
     * pending bootstrap if the upload succeeded.
     */
    fun uploadLastSevenDays() {
        // One lock covers the metrics phase, the events phase and the optional bootstrap, so no
        // other upload from this screen can start between them.
        if (!uploadMutex.tryLock()) return
        // Each build is caught on its own, so a missing or failing coordinator of either kind
        // takes the unavailable path below.
        val scalarCoordinator = try {
            getOrCreateCoordinator()
        } catch (e: Exception) {
            null
        }
        val eventCoordinator = try {
            getOrCreateEventCoordinator()
        } catch (e: Exception) {
            null
        }
        // Both coordinators are required before anything runs; the unavailable case is published
        // as a WeekUploadResult with no outcomes so the week-upload view can show the problem
        // kind.
        if (scalarCoordinator == null || eventCoordinator == null) {
            uploadMutex.unlock()
            _uiState.value = _uiState.value.copy(
                errorMessage = "Health Connect client unavailable. Please ensure Health Connect is installed.",
                weekUpload = WeekUploadResult(null, null, SyncProblem.HEALTH_CONNECT_UNAVAILABLE)
            )
            return
        }
        viewModelScope.launch {
            try {
                // weekUpload is cleared so the previous run's result does not show while this one
                // is in progress.
                _uiState.value = _uiState.value.copy(
                    isUploading = true, uploadProgressMessage = "Starting 7-day upload...",
                    statusMessage = null, errorMessage = null,
                    isWeekUploading = true, weekUpload = null
                )
                // One callback serves the metrics, events and bootstrap phases, so all of them
                // report through applySevenDayUploadProgress.
                val onProgress: suspend (SyncProgress) -> Unit = { progress ->
                    applySevenDayUploadProgress(this@MainViewModel, progress)
                }
                // WEEK_UPLOAD_WINDOW, the 7-day lookback, is passed explicitly here and again for
                // the events phase.
                val metricsOutcome = scalarCoordinator.uploadRecentScalars(WEEK_UPLOAD_WINDOW, onProgress)
                // WeekUpload.continuesAfterMetrics decides from the metrics outcome alone whether
                // sleep and workouts run; when it says no, eventsOutcome stays null and the status
                // shows "not started".
                val eventsOutcome = if (WeekUpload.continuesAfterMetrics(metricsOutcome)) {
                    eventCoordinator.uploadRecentEvents(WEEK_UPLOAD_WINDOW, onProgress)
                } else {
                    null
                }
                // WeekUpload.combine merges one or two outcomes into the result that drives the
                // rest of this method: succeeded, totalSent, problem and failedMetrics.
                val result = WeekUpload.combine(metricsOutcome, eventsOutcome)
                if (result.succeeded) {
                    val now = Instant.now()
                    try {
                        // History write failures are swallowed as in syncIncremental; the copy
                        // below updates the screen directly rather than waiting for a reload.
                        syncHistoryRepository?.recordForegroundSuccess(result.totalSent, now)
                    } catch (ce: kotlinx.coroutines.CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                    }
                    _uiState.value = _uiState.value.copy(
                        foregroundLastSuccessUtc = now.toString(),
                        foregroundLastRecordsSent = result.totalSent
                    )
                }
                // Permissions are re-read only for a revoked-permission problem; other results
                // leave the permission flags as they were.
                if (result.problem == SyncProblem.PERMISSION_REVOKED) {
                    loadState()
                }
                // Only a successful week upload tries to finish a pending bootstrap, and it does
                // so while uploadMutex is still held and with the same onProgress.
                val bootstrapNote = if (result.succeeded) finishPendingBootstrap(onProgress) else null
                // The status combines both phases and the bootstrap note, even on failure. The
                // error text comes from the last phase that ran: eventsOutcome if the events phase
                // started, otherwise metricsOutcome.
                _uiState.value = _uiState.value.copy(
                    isUploading = false,
                    uploadProgressMessage = null,
                    statusMessage = "${failedMetricsNote(result.failedMetrics)}7-day upload: metrics=${describeOutcome(metricsOutcome)}; " +
                            "sleep/workouts=${eventsOutcome?.let { describeOutcome(it) } ?: "not started"}." +
                            (bootstrapNote?.let { " $it" } ?: ""),
                    errorMessage = if (result.problem != null) {
                        "7-day upload failed: ${failureText(eventsOutcome ?: metricsOutcome)}"
                    } else {
                        null
                    },
                    isWeekUploading = false,
                    weekUpload = result
                )
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown before the general catch, so uiState gets no failure
                // entry and the finally still releases the lock.
                throw ce
            } catch (e: Exception) {
                // Any other exception clears the upload flags and records SyncProblem.OTHER with
                // no outcomes attached.
                _uiState.value = _uiState.value.copy(
                    isUploading = false,
                    uploadProgressMessage = null,
                    errorMessage = "7-day upload failed with exception: ${e.message}",
                    isWeekUploading = false,
                    weekUpload = WeekUploadResult(null, null, SyncProblem.OTHER)
                )
            } finally {
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Example: ["A", "B"] yields "Health Connect read failed for: A, B. " with a trailing space,
     * ready to prefix a status line; an empty list yields an empty prefix.
     */
    private fun failedMetricsNote(failedMetrics: List<String>): String = if (failedMetrics.isEmpty()) {
        ""
    } else {
        "Health Connect read failed for: ${failedMetrics.joinToString(", ")}. "
    }

    /**
     * Finishes a bootstrap left in BOOTSTRAP_TOKENS_PERSISTED or
     * BOOTSTRAP_BACKFILL_STARTED by running the incremental sync. Returns a
     * status line, or null when no bootstrap was pending.
     */
    private suspend fun finishPendingBootstrap(onProgress: suspend (SyncProgress) -> Unit): String? {
        // Without a token repository there is no checkpoint, so no bootstrap can be pending.
        val repo = tokenRepository ?: return null
        // Example: a pending BOOTSTRAP_BACKFILL_STARTED that ends in a retryable failure yields
        // "Bootstrap from BOOTSTRAP_BACKFILL_STARTED: RetryableFailure(read=…, …)" followed by a
        // space and the error text; an exception yields the "could not be finished" line instead
        // of null.
        return try {
            val checkpoint = repo.getCheckpointState()
            // Any other phase, including INCREMENTAL_READY, returns null and adds no note to the
            // status.
            if (checkpoint.phase != SyncPhase.BOOTSTRAP_TOKENS_PERSISTED &&
                checkpoint.phase != SyncPhase.BOOTSTRAP_BACKFILL_STARTED
            ) {
                return null
            }
            // A missing client or repository here also returns null, so the note is simply left
            // out.
            val coordinator = getOrCreateIncrementalCoordinator() ?: return null
            // A Busy outcome here is shown through describeOutcome as "busy", with no error text
            // appended.
            val outcome = coordinator.sync(onProgress)
            if (outcome is SyncOutcome.Success) {
                // Matches syncIncremental: only a successful incremental run notifies the
                // scheduler.
                backgroundSyncScheduler?.onForegroundSyncSuccess()
            }
            // Refreshes the checkpoint phase whatever the outcome, so the screen shows how far the
            // bootstrap got.
            loadState()
            "Bootstrap from ${checkpoint.phase}: ${describeOutcome(outcome)}" +
                when (outcome) {
                    is SyncOutcome.RetryableFailure -> " ${outcome.error}"
                    is SyncOutcome.TerminalFailure -> " ${outcome.error}"
                    else -> ""
                }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            "Bootstrap could not be finished: ${e.message}"
        }
    }

    /**
     * Busy carries no summary and returns early; every other outcome is rendered as its class name
     * plus five counters, e.g. Success(read=10, mapped=9, skipped=1, batches=1, sent=…), where
     * sent comes from SyncDisplay.recordsSent rather than from any one counter.
     */
    private fun describeOutcome(outcome: SyncOutcome): String {
        val summary = when (outcome) {
            is SyncOutcome.Success -> outcome.summary
            is SyncOutcome.RetryableFailure -> outcome.summary
            is SyncOutcome.TerminalFailure -> outcome.summary
            is SyncOutcome.PermissionRevoked -> outcome.summary
            // The when has no else, so it compiles only while it covers every SyncOutcome subtype;
            // a new subtype needs a branch here.
            SyncOutcome.Busy -> return "busy"
        }
        return "${outcome::class.simpleName}(read=${summary.totalRecordsRead}, mapped=${summary.totalRecordsMapped}, skipped=${summary.totalRecordsSkipped}, batches=${summary.totalBatchesDispatched}, sent=${SyncDisplay.recordsSent(summary)})"
    }

    /**
     * Failures yield their raw error string; Success and Busy fall back to describeOutcome.
     */
    private fun failureText(outcome: SyncOutcome): String = when (outcome) {
        is SyncOutcome.RetryableFailure -> outcome.error
        is SyncOutcome.TerminalFailure -> outcome.error
        is SyncOutcome.PermissionRevoked -> outcome.error
        else -> describeOutcome(outcome)
    }

    /**
     * Loads the on-device Health Connect inventory. Guarded against
     * overlapping runs by [MainUiState.isInventoryLoading] so a quick double
     * tap or a recompose cannot start two reads.
     */
    fun refreshInventory() {
        // The flag is set synchronously, before launching, so a second call right after this one
        // already sees it and returns.
        if (_uiState.value.isInventoryLoading) return
        _uiState.value = _uiState.value.copy(isInventoryLoading = true)
        // An injected provider replaces the whole Health Connect path, including the
        // granted-permission lookup.
        val provider = inventoryProvider
        viewModelScope.launch {
            var inventory: HealthDataInventory? = null
            try {
                inventory = if (provider != null) {
                    provider()
                } else {
                    val client = healthConnectManager.getClient()
                    if (client != null) {
                        // The reader receives the set of permissions granted at the time of this
                        // call.
                        val granted = client.permissionController.getGrantedPermissions()
                        HealthConnectInventoryReader(
                            client
                        ).read(granted)
                    } else {
                        null
                    }
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: Exception) {
                // A failed read is reported through inventoryFailed below.
            }
            // A null inventory, from a missing client or a caught exception, sets inventoryFailed
            // and keeps the previous inventory on screen instead of blanking it.
            _uiState.value = _uiState.value.copy(
                isInventoryLoading = false,
                inventory = inventory ?: _uiState.value.inventory,
                inventoryFailed = inventory == null
            )
        }
    }

    fun saveBackendUrl(url: String) {
        // The inner call takes two arguments, so it resolves to the two-parameter saveBackendUrl
        // function and not back to this member.
        viewModelScope.launch {
            // Validates under networkPolicy, stores the normalized URL and sets the error kind.
            saveBackendUrl(this@MainViewModel, url)
        }
    }

    /**
     * Stores an empty URL and then reads the config back, so backendUrl shows whatever the
     * repository reports after the reset rather than a value set here. reconcile runs only after
     * the state update; a failure at any step skips it and raises SAVE_FAILED.
     */
    fun resetBackendUrl() {
        viewModelScope.launch {
            try {
                configRepository.updateBackendBaseUrl("")
                val config = configRepository.getConfig()
                _uiState.value = _uiState.value.copy(
                    backendUrl = config.backendBaseUrl,
                    statusMessage = "Backend URL reset to default",
                    errorMessage = null,
                    urlError = null,
                    notice = Notice.URL_RESET,
                    syncProblem = null
                )
                backgroundSyncScheduler?.reconcile()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Failed to reset backend URL: ${e.message}",
                    notice = Notice.SAVE_FAILED
                )
            }
        }
    }

    /**
     * Validates and stores a device key. Returns false and shows the
     * validation error when the key is invalid.
     */
    fun saveDeviceKey(rawKey: String): Boolean {
        // Validation is synchronous, so the return value reflects the key's format only; storage
        // happens later in saveBearerToken's coroutine, and a storage failure does not change what
        // this method returned.
        val check = DeviceKeyValidator.check(rawKey)
        if (check is DeviceKeyCheck.Invalid) {
            _uiState.value = _uiState.value.copy(
                keyError = check.error
            )
            return false
        }
        // The cast relies on Valid being the only other result of DeviceKeyValidator.check.
        check as DeviceKeyCheck.Valid

        _uiState.value = _uiState.value.copy(
            keyError = null
        )

        saveBearerToken(check.key)
        return true
    }

    fun removeDeviceKey() {
        // Clears any pending validation error before removal, because removal never goes through
        // DeviceKeyValidator.
        _uiState.value = _uiState.value.copy(
            keyError = null
        )
        // A blank key deletes the secret. loadState then sees no token, so hasTokenConfigured
        // becomes false and open-sync skips.
        saveBearerToken("")
    }

    fun clearKeyError() {
        // Writes only when an error is set; otherwise the state is left as it is.
        if (_uiState.value.keyError != null) {
            _uiState.value =
                _uiState.value.copy(keyError = null)
        }
    }

    fun clearUrlError() {
        // Same pattern as clearKeyError, for the URL field's error.
        if (_uiState.value.urlError != null) {
            _uiState.value = _uiState.value.copy(urlError = null)
        }
    }

    /**
     * Clears the one-shot notice; until this runs, the same notice stays in uiState.
     */
    fun onNoticeShown() {
        _uiState.value = _uiState.value.copy(
            notice = null
        )
    }

    /**
     * Accepts the token without validation; saveDeviceKey is the validating entry point. Save and
     * reload run one after the other in a single coroutine.
     */
    fun saveBearerToken(token: String) {
        viewModelScope.launch {
            // Saved before loadState so hasTokenConfigured reflects the new key.
            saveBearerToken(this@MainViewModel, token)
            loadState()
        }
    }

    /**
     * Persists the preference first; if that throws, neither the UI flag nor the scheduler changes
     * and an error is shown instead. Disabling cancels work and enabling reconciles it. Without an
     * observability repository, the UI flag and the scheduler still change, but nothing is stored.
     */
    fun setBackgroundSyncEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                observabilityRepository?.setUserEnabled(enabled)
                _uiState.value = _uiState.value.copy(backgroundUserEnabled = enabled)
                if (!enabled) {
                    backgroundSyncScheduler?.cancelWork()
                } else {
                    backgroundSyncScheduler?.reconcile()
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Failed to update background sync preference: ${e.message}"
                )
            }
        }
    }

    /**
     * Pending user intent to enable background syncing. Consumed by the
     * permission result handlers, so background work is only enabled for the
     * intended user action, not for any permission grant.
     */
    var pendingBackgroundEnableIntent: Boolean = false

    /**
     * Handles the result of the core-permission request. With a pending
     * intent, asks for background read permission or enables background sync;
     * without one, only reconciles work when background sync is stored as
     * enabled.
     */
    fun onCorePermissionResult(granted: Boolean, onRequestBackground: () -> Unit = {}) {
        // loadState is launched first so the screen picks up the new grant whichever branch
        // follows. Trace: a denial clears any pending intent and stops; a grant with no intent
        // reconciles only when background sync is stored as enabled; a grant with an intent
        // continues below.
        viewModelScope.launch {
            loadState()
            // Null when there is no observability repository, and null counts as not enabled in
            // the check below.
            val userEnabled = observabilityRepository?.getState()?.userEnabled
            if (!granted) {
                pendingBackgroundEnableIntent = false
                return@launch
            }
            if (!pendingBackgroundEnableIntent) {
                if (userEnabled == true) {
                    backgroundSyncScheduler?.reconcile()
                }
                return@launch
            }

            // The intent stays set while background read permission is requested, so
            // onBackgroundPermissionResult can finish the enable; if the permission is already
            // held, the intent is cleared and background sync is enabled at once.
            if (!healthConnectManager.hasBackgroundReadPermission()) {
                onRequestBackground()
            } else {
                pendingBackgroundEnableIntent = false
                setBackgroundSyncEnabled(true)
            }
        }
    }

    /**
     * Handles the result of the background-read permission request. Same intent rule as
     * [onCorePermissionResult]: only a user-initiated enable continues to enqueueing; a
     * grant with no stored enablement never starts background work.
     */
    fun onBackgroundPermissionResult(granted: Boolean) {
        // Trace: a denial clears the intent; a grant with the intent set clears it and enables
        // background sync; a grant without it only reconciles work when background sync is stored
        // as enabled.
        viewModelScope.launch {
            loadState()
            val userEnabled = observabilityRepository?.getState()?.userEnabled
            if (!granted) {
                pendingBackgroundEnableIntent = false
            } else if (pendingBackgroundEnableIntent) {
                pendingBackgroundEnableIntent = false
                setBackgroundSyncEnabled(true)
            } else if (userEnabled == true) {
                backgroundSyncScheduler?.reconcile()
            }
        }
    }

    fun installOrUpdateProvider() {
        // launchProviderInstall reports whether it could start the install; false sets
        // STORE_MISSING and an error message, and true changes nothing here.
        if (!healthConnectManager.launchProviderInstall()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Google Play Store not found. Please install Health Connect manually.",
                notice = Notice.STORE_MISSING
            )
        }
    }

    companion object {
        /** Secret store key of the backend device key. */
        const val TOKEN_KEY = "backend_bearer_token"

        /** Lookback window of the 7-day upload. */
        val WEEK_UPLOAD_WINDOW: Duration = Duration.ofDays(7)

        /** Minimum spacing between open-triggered incremental syncs. */
        val OPEN_SYNC_MIN_GAP: Duration = Duration.ofMinutes(15)

        /**
         * Should opening the app run a foreground incremental sync?
         *
         * Returns true when none of the given last-success instants parses, or
         * when the newest one is at least [OPEN_SYNC_MIN_GAP] before [now].
         */
        fun isOpenSyncDue(lastSuccessUtc: List<String?>, now: Instant): Boolean {
            // Nulls and strings that Instant.parse rejects are dropped. Example: [null, a time 20
            // minutes before now] gives an age of 20 minutes, which meets the 15-minute gap, so a
            // sync is due; if no entry survives, the result is true.
            val newest = lastSuccessUtc
                .mapNotNull { it?.let { s -> runCatching { Instant.parse(s) }.getOrNull() } }
                .maxOrNull()
                ?: return true // nothing ever succeeded -> due
            // Duration.between is negative when the newest success lies after now, which is below
            // the gap, so no sync is due.
            val age = Duration.between(newest, now)
            return age >= OPEN_SYNC_MIN_GAP
        }
    }
}
