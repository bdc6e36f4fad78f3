/*
 * Contract for the sync checkpoint, which callers can watch as a Flow or read once as a
 * SyncCheckpointState. It has operations named for the bootstrap, backfill, incremental,
 * reconciliation and clearing steps. The extension-token and origin-scope operations have default
 * bodies, so an implementation may leave them out.
 */
package com.ralrafen.healthassistant.config

import java.time.Instant
import kotlinx.coroutines.flow.Flow

const val ORIGIN_SCOPE_ALL_APPS = 2

interface SyncTokenRepository {
    val checkpointFlow: Flow<SyncCheckpointState>
    suspend fun getCheckpointState(): SyncCheckpointState

    suspend fun persistPendingBootstrapTokens(
        backendBaseUrl: String,
        clientDeviceId: String,
        tokens: SyncTokenSet
    )

    suspend fun markBackfillStarted(backfillEnd: Instant)
    suspend fun promoteToIncrementalReady(durableTokens: SyncTokenSet)
    suspend fun markReconciliationRequired()
    suspend fun clearCheckpoint()

    /** Extension-token operations, keyed by logical key; the defaults do nothing. */
    suspend fun persistPendingExtensionToken(logicalKey: String, token: String, backfillEnd: Instant) {}
    suspend fun promoteExtensionToken(logicalKey: String, token: String) {}
    suspend fun getPendingExtensionToken(logicalKey: String): String? = null
    suspend fun getExtensionBackfillEndUtc(logicalKey: String): String? = null
    suspend fun dropOptionalToken(logicalKey: String) {}

    /**
     * Unless overridden, this reads as ORIGIN_SCOPE_ALL_APPS, and setOriginScopeVersion stores
     * nothing.
     */
    suspend fun getOriginScopeVersion(): Int? = ORIGIN_SCOPE_ALL_APPS
    suspend fun setOriginScopeVersion(version: Int) {}
}
