/*
 * Decides whether periodic background Health Connect sync may run, and keeps WorkManager's one
 * unique periodic job in line with that decision. reconcile checks a fixed series of gates: user
 * toggle, sticky pause, feature, permissions, config, token and checkpoint phase. The first gate
 * that fails records its pause reason in the observability repository and cancels the job. Only
 * when all gates pass is a leftover pause reason cleared and the job enqueued. Enqueue, cancel and
 * status all use the same unique work name, so at most one such job exists.
 */
package com.ralrafen.healthassistant.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ralrafen.healthassistant.config.BackgroundPauseReason
import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.config.SyncObservabilityRepository
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.config.SyncTokenRepository
import com.ralrafen.healthassistant.healthconnect.HealthConnectManager
import com.ralrafen.healthassistant.security.SecretStore
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.TimeUnit

open class BackgroundSyncScheduler(
    private val context: Context,
    private val observabilityRepository: SyncObservabilityRepository,
    private val tokenRepository: SyncTokenRepository,
    private val configRepository: BridgeConfigRepository,
    private val secretStore: SecretStore,
    private val healthConnectManager: HealthConnectManager
) {
    /**
     * Resolved on first use, so constructing the scheduler does not touch WorkManager.
     */
    private val workManager by lazy { WorkManager.getInstance(context) }

    open suspend fun reconcile() {
        val observabilityState = observabilityRepository.getState()
        // A disabled user cancels without writing a pause reason, so whatever reason is stored
        // stays as it was.
        if (!observabilityState.userEnabled) {
            cancelWork()
            return
        }

        // Checked before the capability gates so a later failing gate cannot overwrite a sticky
        // reason.
        if (observabilityState.pauseReason in STICKY_PAUSE_REASONS) {
            cancelWork()
            return
        }

        // Gate order decides which reason is recorded; with the feature present but both
        // permissions missing, only CORE_PERMISSION_MISSING is stored.
        if (!healthConnectManager.isBackgroundReadFeatureAvailable()) {
            observabilityRepository.setPauseReason(BackgroundPauseReason.FEATURE_UNAVAILABLE)
            cancelWork()
            return
        }

        if (!healthConnectManager.hasAllPermissions()) {
            observabilityRepository.setPauseReason(BackgroundPauseReason.CORE_PERMISSION_MISSING)
            cancelWork()
            return
        }

        if (!healthConnectManager.hasBackgroundReadPermission()) {
            observabilityRepository.setPauseReason(BackgroundPauseReason.BACKGROUND_PERMISSION_MISSING)
            cancelWork()
            return
        }

        val config = configRepository.getConfig()
        if (config.backendBaseUrl.isBlank()) {
            observabilityRepository.setPauseReason(BackgroundPauseReason.CONFIG_INVALID)
            cancelWork()
            return
        }

        // A missing or blank token counts as an auth failure without any network call.
        val token = secretStore.getSecret(TOKEN_KEY)
        if (token.isNullOrBlank()) {
            observabilityRepository.setPauseReason(BackgroundPauseReason.AUTH_FAILED)
            cancelWork()
            return
        }

        val checkpoint = tokenRepository.getCheckpointState()
        // Only INCREMENTAL_READY lets scheduling continue; any phase other than the two named ones
        // records FOREGROUND_INITIALIZATION_REQUIRED.
        when (checkpoint.phase) {
            SyncPhase.RECONCILIATION_REQUIRED -> {
                observabilityRepository.setPauseReason(BackgroundPauseReason.RECONCILIATION_REQUIRED)
                cancelWork()
                return
            }
            SyncPhase.INCREMENTAL_READY -> Unit
            else -> {
                observabilityRepository.setPauseReason(BackgroundPauseReason.FOREGROUND_INITIALIZATION_REQUIRED)
                cancelWork()
                return
            }
        }

        // Clears a non-sticky reason left by an earlier failed pass, such as CONFIG_INVALID once a
        // base URL has been filled in.
        if (observabilityState.pauseReason != null) {
            observabilityRepository.clearPauseReason()
        }

        enqueuePeriodicWork(createPeriodicWorkRequest())
    }

    /**
     * Emits the WorkInfo list for the unique name, which is empty while nothing is enqueued.
     */
    fun getWorkInfosFlow(): Flow<List<WorkInfo>> {
        return workManager.getWorkInfosForUniqueWorkFlow(UNIQUE_WORK_NAME)
    }

    /**
     * UPDATE applies the new request to an existing job rather than cancelling and re-enqueuing
     * it, so repeated reconcile calls do not restart the schedule.
     */
    open fun enqueuePeriodicWork(request: PeriodicWorkRequest) {
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * Lifts only these two sticky reasons; RECONCILIATION_REQUIRED survives, so the following
     * reconcile still stops at the sticky check.
     */
    open suspend fun onForegroundSyncSuccess() {
        val observabilityState = observabilityRepository.getState()
        if (observabilityState.pauseReason == BackgroundPauseReason.BACKLOG_EXCEEDED_EXECUTION_WINDOW ||
            observabilityState.pauseReason == BackgroundPauseReason.TERMINAL_SYNC_FAILURE
        ) {
            observabilityRepository.clearPauseReason()
        }

        reconcile()
    }

    /**
     * Every failing gate in reconcile ends here, cancelling by the shared unique name.
     */
    open fun cancelWork() {
        workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    companion object {
        const val UNIQUE_WORK_NAME = "health_connect_incremental_sync_work"
        const val TOKEN_KEY = "backend_bearer_token"
        /**
         * 6 × 60 = 360 minutes; with the 60-minute flex, each run may start between minute 300 and
         * minute 360 of its period.
         */
        const val REPEAT_INTERVAL_MINUTES = 6L * 60L
        const val FLEX_INTERVAL_MINUTES = 60L
        const val BACKOFF_DELAY_SECONDS = 30L

        // Pause reasons that reconcile() never clears by itself.
        val STICKY_PAUSE_REASONS: Set<BackgroundPauseReason> = setOf(
            BackgroundPauseReason.RECONCILIATION_REQUIRED,
            BackgroundPauseReason.BACKLOG_EXCEEDED_EXECUTION_WINDOW,
            BackgroundPauseReason.TERMINAL_SYNC_FAILURE
        )

        /**
         * Runs only on a connected network with battery not low; retries back off exponentially
         * from 30 seconds (30, 60, 120 s and so on).
         */
        fun createPeriodicWorkRequest(): PeriodicWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            return PeriodicWorkRequestBuilder<HealthConnectSyncWorker>(
                REPEAT_INTERVAL_MINUTES,
                TimeUnit.MINUTES,
                FLEX_INTERVAL_MINUTES,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    BACKOFF_DELAY_SECONDS,
                    TimeUnit.SECONDS
                )
                .build()
        }
    }
}
