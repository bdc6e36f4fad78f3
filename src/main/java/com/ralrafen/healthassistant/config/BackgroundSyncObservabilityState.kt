package com.ralrafen.healthassistant.config

/** A compact snapshot of the background sync state. */
data class BackgroundSyncObservabilityState(
    val userEnabled: Boolean = false,
    val lastAttemptUtc: String? = null,
    val lastSuccessUtc: String? = null,
    val lastStatus: String = "IDLE",
    val lastError: String? = null,
    val lastSummary: String? = null,
    val pauseReason: BackgroundPauseReason? = null
)
