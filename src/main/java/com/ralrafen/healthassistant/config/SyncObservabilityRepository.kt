/*
 * Contract for background sync observability state. Callers can watch it as a Flow or read it
 * once, and can write the user toggle, the pause reason and the outcome of each attempt. Each time
 * parameter defaults to the current instant when omitted.
 */
package com.ralrafen.healthassistant.config

import com.ralrafen.healthassistant.sync.SyncSummary
import java.time.Instant
import kotlinx.coroutines.flow.Flow

interface SyncObservabilityRepository {
    val stateFlow: Flow<BackgroundSyncObservabilityState>
    suspend fun getState(): BackgroundSyncObservabilityState
    suspend fun setUserEnabled(enabled: Boolean)
    suspend fun setPauseReason(reason: BackgroundPauseReason?)
    suspend fun clearPauseReason()
    /**
     * Only status is required; the other details default to null or an empty list.
     */
    suspend fun recordAttempt(
        status: String,
        pauseReason: BackgroundPauseReason? = null,
        summary: SyncSummary? = null,
        error: String? = null,
        attemptTime: Instant = Instant.now(),
        bearerToken: String? = null,
        idempotencyKeys: List<String> = emptyList(),
    )
    suspend fun recordSuccess(summary: SyncSummary, successTime: Instant = Instant.now())
    suspend fun recordBusy(attemptTime: Instant = Instant.now())
}
