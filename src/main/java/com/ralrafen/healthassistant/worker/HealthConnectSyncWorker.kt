/*
 * Runs one background incremental Health Connect sync per WorkManager invocation, behind a fixed
 * chain of gate checks. doWork reads the observability state, then the device, permission, config,
 * token and checkpoint prerequisites. Each failed gate records a status and a
 * BackgroundPauseReason through the observability repository and asks the scheduler to cancel the
 * work. Only when every gate passes does it build a coordinator and run its sync under a soft
 * timeout. Each SyncOutcome then maps to a recorded status and a WorkManager Result, and retries
 * happen only on read failures and retryable sync failures.
 */
package com.ralrafen.healthassistant.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.config.BackgroundPauseReason
import com.ralrafen.healthassistant.config.BridgeConfig
import com.ralrafen.healthassistant.config.SyncCheckpointState
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.di.AppContainer
import com.ralrafen.healthassistant.sync.SyncOutcome
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Declared open along with appContainer and softTimeout, so a subclass can swap the dependency
 * source and the time budget while doWork stays unchanged.
 */
open class HealthConnectSyncWorker(
    appContext: Context,
    val workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Compared with runAttemptCount, which starts at 0: runs 0, 1 and 2 may return retry, and
         * the run at count 3 gives up, so there are at most four runs. The exhausted messages
         * print runAttemptCount + 1, so the last run reads "4/3".
         */
        const val MAX_RETRY_COUNT = 3
        val DEFAULT_SOFT_TIMEOUT: Duration = 8.minutes
    }

    /**
     * The cast throws ClassCastException if the application object is not a
     * HealthAssistantApplication. Overriding this getter supplies a container without that cast.
     */
    open val appContainer: AppContainer
        get() = (applicationContext as HealthAssistantApplication).appContainer

    /**
     * Soft timeout: how long a single background run may sync before it
     * is interrupted.
     */
    open val softTimeout: Duration
        get() = DEFAULT_SOFT_TIMEOUT

    /**
     * Every exit except the retry branches returns Result.success, so this work is never reported
     * as failed. Stopping further runs goes through scheduler.cancelWork instead.
     */
    override suspend fun doWork(): Result {
        // Read once into a local so the getter and its cast run a single time per invocation.
        val appContainer = this.appContainer
        val obsRepo = appContainer.observabilityRepository
        val tokenRepo = appContainer.tokenRepository
        val hcManager = appContainer.healthConnectManager
        val configRepo = appContainer.configRepository
        val secretStore = appContainer.secretStore
        val scheduler = appContainer.backgroundSyncScheduler

        // === Step 1: Read persisted observability state ===
        val obsState = try {
            obsRepo.getState()
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so that cancelling the worker propagates instead
            // of being recorded as a read failure and retried.
            throw e
        } catch (e: Exception) {
            // Cannot read state — retry if attempts remain
            val currentAttemptCount = runAttemptCount
            // Recording sits in its own try because the same repository has just failed. An
            // exception here would otherwise escape doWork and replace the intended retry or
            // success.
            try {
                if (currentAttemptCount >= MAX_RETRY_COUNT) {
                    obsRepo.recordAttempt(
                        "RETRY_EXHAUSTED",
                        null,
                        error = "Observability read retries exhausted (${currentAttemptCount + 1}/$MAX_RETRY_COUNT): ${e.message}",
                    )
                } else {
                    obsRepo.recordAttempt(
                        "RETRYING",
                        null,
                        error = "Observability read failure: ${e.message}",
                    )
                }
            } catch (_: Exception) {
                // Failure to record is ignored
            }
            // Uses the same threshold as the message above: count 2 returns retry, and count 3
            // ends the chain with success.
            return if (currentAttemptCount >= MAX_RETRY_COUNT) Result.success() else Result.retry()
        }

        // === Step 2: Check user_enabled — if disabled, stop immediately ===
        if (!obsState.userEnabled) {
            // A user-disabled skip is recorded with a null pause reason, so it does not appear as
            // a sticky pause.
            obsRepo.recordAttempt(
                "SKIPPED_USER_DISABLED",
                null, error = "Background sync is disabled by user",
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // === Step 3: Check sticky pause reasons — stop and cancel ===
        if (obsState.pauseReason in BackgroundSyncScheduler.STICKY_PAUSE_REASONS) {
            // No new attempt is recorded; the existing state keeps the pause reason.
            scheduler.cancelWork()
            // Returns without recording, so the state keeps the pause reason that made it sticky.
            return Result.success()
        }

        // === Step 4: Check prerequisites — order: feature → core perm → background perm → config/auth → phase ===
        val featureAvailable: Boolean
        // All prerequisites are read inside one try, so a failure in any single read retries the
        // whole set. The checks that use them run below, in a fixed order.
        val hasCorePerms: Boolean
        val hasBackgroundPerm: Boolean
        val config: BridgeConfig
        val token: String?
        val checkpointState: SyncCheckpointState
        try {
            featureAvailable = hcManager.isBackgroundReadFeatureAvailable()
            hasCorePerms = hcManager.hasAllPermissions()
            hasBackgroundPerm = hcManager.hasBackgroundReadPermission()
            config = configRepo.getConfig()
            // The token is read before any check so that every pause record below can carry it,
            // even when it is null or blank.
            token = secretStore.getSecret(BackgroundSyncScheduler.TOKEN_KEY)
            checkpointState = tokenRepo.getCheckpointState()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Cannot read prerequisites — retry if attempts remain
            val currentAttemptCount = runAttemptCount
            try {
                if (currentAttemptCount >= MAX_RETRY_COUNT) {
                    obsRepo.recordAttempt(
                        "RETRY_EXHAUSTED",
                        null,
                        error = "Prerequisite read retries exhausted (${currentAttemptCount + 1}/$MAX_RETRY_COUNT): ${e.message}",
                    )
                } else {
                    obsRepo.recordAttempt(
                        "RETRYING",
                        null,
                        error = "Prerequisite read failure: ${e.message}",
                    )
                }
            } catch (_: Exception) {
                // Failure to record is ignored
            }
            return if (currentAttemptCount >= MAX_RETRY_COUNT) Result.success() else Result.retry()
        }

        // Collects the values of the pending map and then the durable map, skipping a null map and
        // keeping duplicates. For example, pending {a→k1} and durable {b→k2} give [k1, k2]. Both
        // null give an empty list.
        val batchIdempotencyKeys = buildList {
            checkpointState.pendingTokens?.let { addAll(it.values) }
            checkpointState.durableTokens?.let { addAll(it.values) }
        }

        // 4a. Background feature availability
        if (!featureAvailable) {
            // Every pause record from here on passes the token and the idempotency keys, whatever
            // their state.
            obsRepo.recordAttempt(
                "PAUSED_FEATURE_UNAVAILABLE",
                BackgroundPauseReason.FEATURE_UNAVAILABLE,
                error = "Background Health Connect read feature is not available on this device",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // 4b. Core permissions
        if (!hasCorePerms) {
            obsRepo.recordAttempt(
                "PAUSED_CORE_PERMISSION_MISSING",
                BackgroundPauseReason.CORE_PERMISSION_MISSING,
                error = "One or more core Health Connect permissions are missing",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // 4c. Background permission
        if (!hasBackgroundPerm) {
            obsRepo.recordAttempt(
                "PAUSED_BACKGROUND_PERMISSION_MISSING",
                BackgroundPauseReason.BACKGROUND_PERMISSION_MISSING,
                error = "READ_HEALTH_DATA_IN_BACKGROUND permission is not granted",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // 4d. Config / auth
        if (config.backendBaseUrl.isBlank()) {
            obsRepo.recordAttempt(
                "PAUSED_CONFIG_INVALID",
                BackgroundPauseReason.CONFIG_INVALID,
                error = "Backend URL is not configured",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // Catches both a missing secret (null) and an empty or whitespace one.
        if (token.isNullOrBlank()) {
            obsRepo.recordAttempt(
                "PAUSED_AUTH_FAILED",
                BackgroundPauseReason.AUTH_FAILED,
                error = "Backend bearer token is not configured",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // 4e. Phase check — background only runs incremental sync
        if (checkpointState.phase != SyncPhase.INCREMENTAL_READY) {
            // RECONCILIATION_REQUIRED gets its own reason. Every other phase that is not
            // INCREMENTAL_READY maps to foreground initialization.
            val (status, reason) = when {
                checkpointState.phase == SyncPhase.RECONCILIATION_REQUIRED -> {
                    Pair(
                        "PAUSED_RECONCILIATION_REQUIRED",
                        BackgroundPauseReason.RECONCILIATION_REQUIRED,
                    )
                }
                else -> {
                    // Any other phase needs foreground initialization
                    Pair(
                        "PAUSED_FOREGROUND_INITIALIZATION_REQUIRED",
                        BackgroundPauseReason.FOREGROUND_INITIALIZATION_REQUIRED,
                    )
                }
            }
            obsRepo.recordAttempt(
                status, reason,
                error = "Incremental sync requires foreground initialization " +
                    "(current phase: ${checkpointState.phase})",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // === Step 5: All checks passed — must create a coordinator ===
        // createIncrementalSyncCoordinator returns null when the HealthConnectClient
        // cannot be obtained; record it and stop.
        val coordinator = appContainer.createIncrementalSyncCoordinator()
        // A null coordinator is recorded with the same FEATURE_UNAVAILABLE reason as check 4a, so
        // the two cases share a pause reason.
        if (coordinator == null) {
            obsRepo.recordAttempt(
                "PAUSED_FEATURE_UNAVAILABLE",
                BackgroundPauseReason.FEATURE_UNAVAILABLE,
                error = "Failed to obtain HealthConnectClient",
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // === Step 6: Execute sync with soft timeout ===
        // If the sync cannot finish within the budget, record that a
        // foreground sync is required and stop background work.
        val syncOutcome = withTimeoutOrNull(softTimeout.inWholeMilliseconds) {
            // When the budget runs out, withTimeoutOrNull cancels this call. At the default of 8
            // minutes that is 480000 ms.
            coordinator.sync()
        }

        // A null result here means the budget elapsed, because a finished sync produces a
        // SyncOutcome that is handled below.
        if (syncOutcome == null) {
            val backlogReason = BackgroundPauseReason.BACKLOG_EXCEEDED_EXECUTION_WINDOW
            // Duration's toString renders the default budget as "8m" in this message.
            val timeoutError = "Background sync exceeded execution window " +
                "of ${softTimeout}; foreground sync required to clear backlog."
            obsRepo.recordAttempt(
                "FOREGROUND_SYNC_REQUIRED",
                backlogReason,
                error = timeoutError,
                bearerToken = token,
                idempotencyKeys = batchIdempotencyKeys,
            )
            scheduler.cancelWork()
            return Result.success()
        }

        // === Step 7: Process sync outcome ===
        return when (syncOutcome) {
            is SyncOutcome.Success -> {
                // Success does not cancel the scheduled work, so later runs continue.
                obsRepo.recordSuccess(syncOutcome.summary)
                Result.success()
            }

            is SyncOutcome.Busy -> {
                // Another sync owns the mutex — treat as success
                obsRepo.recordBusy()
                // Recorded with recordBusy and not as an attempt, and no retry is requested.
                Result.success()
            }

            is SyncOutcome.RetryableFailure -> {
                // Same boundary as the read-failure paths. At runAttemptCount 2 this retries, and
                // at 3 it records RETRY_EXHAUSTED with "4/3".
                if (runAttemptCount < MAX_RETRY_COUNT) {
                    obsRepo.recordAttempt(
                        "RETRYING", null,
                        syncOutcome.summary, syncOutcome.error,
                        bearerToken = token,
                        idempotencyKeys = batchIdempotencyKeys,
                    )
                    Result.retry()
                } else {
                    obsRepo.recordAttempt(
                        "RETRY_EXHAUSTED", null,
                        syncOutcome.summary,
                        "Retries exhausted (${runAttemptCount + 1}/$MAX_RETRY_COUNT): ${syncOutcome.error}",
                        bearerToken = token,
                        idempotencyKeys = batchIdempotencyKeys,
                    )
                    Result.success()
                }
            }

            is SyncOutcome.TerminalFailure -> {
                // A 401 status always maps to AUTH_FAILED. Any other status re-reads the
                // checkpoint phase, because the sync may have moved it to reconciliation.
                val (status, reason) = when {
                    // Re-read the phase; the sync may have moved it to reconciliation.
                    syncOutcome.statusCode != 401 -> {
                        val phase = try {
                            tokenRepo.getCheckpointState().phase
                        } catch (_: Exception) {
                            // The pre-sync phase is INCREMENTAL_READY, since check 4e passed. A
                            // failed re-read therefore falls through to TERMINAL_FAILURE.
                            checkpointState.phase
                        }
                        if (phase == SyncPhase.RECONCILIATION_REQUIRED) {
                            Pair(
                                "PAUSED_RECONCILIATION_REQUIRED",
                                BackgroundPauseReason.RECONCILIATION_REQUIRED,
                            )
                        } else {
                            Pair(
                                "TERMINAL_FAILURE",
                                BackgroundPauseReason.TERMINAL_SYNC_FAILURE,
                            )
                        }
                    }
                    else -> Pair(
                        "TERMINAL_FAILURE",
                        BackgroundPauseReason.AUTH_FAILED,
                    )
                }
                obsRepo.recordAttempt(
                    status, reason,
                    syncOutcome.summary, syncOutcome.error,
                    bearerToken = token,
                    idempotencyKeys = batchIdempotencyKeys,
                )
                scheduler.cancelWork()
                Result.success()
            }

            is SyncOutcome.PermissionRevoked -> {
                // Permissions are re-checked after the revocation. A check that throws counts as
                // granted, so an unreadable check leads to TERMINAL_FAILURE and does not blame a
                // permission.
                val hasCore = try { hcManager.hasAllPermissions() } catch (_: Exception) { true }
                val hasBg = try { hcManager.hasBackgroundReadPermission() } catch (_: Exception) { true }
                val (status, reason) = when {
                    // Core permissions take precedence over the background permission, matching
                    // the order of checks 4b and 4c.
                    !hasCore -> Pair(
                        "PAUSED_CORE_PERMISSION_MISSING",
                        BackgroundPauseReason.CORE_PERMISSION_MISSING,
                    )
                    !hasBg -> Pair(
                        "PAUSED_BACKGROUND_PERMISSION_MISSING",
                        BackgroundPauseReason.BACKGROUND_PERMISSION_MISSING,
                    )
                    else -> Pair(
                        "TERMINAL_FAILURE",
                        BackgroundPauseReason.TERMINAL_SYNC_FAILURE,
                    )
                }
                obsRepo.recordAttempt(
                    status, reason,
                    syncOutcome.summary, syncOutcome.error,
                    bearerToken = token,
                    idempotencyKeys = batchIdempotencyKeys,
                )
                // Cancelled for every permission outcome, including the TERMINAL_FAILURE fallback.
                scheduler.cancelWork()
                Result.success()
            }
        }
    }

}
