/*
 * Holds the result of a sync: Busy carries no data, and every other case carries a SyncSummary
 * plus an error string when it is not Success.
 */
package com.ralrafen.healthassistant.sync

sealed class SyncOutcome {

    object Busy : SyncOutcome()

    data class Success(
        val summary: SyncSummary,
    ) : SyncOutcome()
    data class PermissionRevoked(
        val summary: SyncSummary,
        val error: String,
    ) : SyncOutcome()
    /**
     * Retryable and terminal failures have the same fields, so only the subtype tells them apart;
     * statusCode defaults to null.
     */
    data class RetryableFailure(
        val summary: SyncSummary,
        val error: String,
        val statusCode: Int? = null,
    ) : SyncOutcome()
    data class TerminalFailure(
        val summary: SyncSummary,
        val error: String,
        val statusCode: Int? = null,
    ) : SyncOutcome()
}
