/*
 * Snapshot of sync progress: phase, target backend and device, backfill end, and pending and
 * durable tokens.
 */
package com.ralrafen.healthassistant.config

data class SyncCheckpointState(
    val phase: SyncPhase,
    val targetBackendBaseUrl: String?,
    val targetClientDeviceId: String?,
    val bootstrapBackfillEndUtc: String?,
    val pendingTokens: SyncTokenSet?,
    val durableTokens: SyncTokenSet?
)
