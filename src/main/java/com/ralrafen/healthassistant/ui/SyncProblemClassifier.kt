package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncOutcome

/**
 * Maps a [SyncOutcome] to the user-facing [SyncProblem], or null when there is
 * nothing to report.
 */
object SyncProblemClassifier {

    fun classify(outcome: SyncOutcome): SyncProblem? = when (outcome) {
        is SyncOutcome.Success, SyncOutcome.Busy -> null
        is SyncOutcome.PermissionRevoked -> SyncProblem.PERMISSION_REVOKED
        is SyncOutcome.RetryableFailure ->
            classifyFailure(outcome.statusCode, outcome.error, retryable = true)
        is SyncOutcome.TerminalFailure ->
            classifyFailure(outcome.statusCode, outcome.error, retryable = false)
    }

    fun classifyFailure(statusCode: Int?, error: String, retryable: Boolean): SyncProblem {
        // The status code is checked first; the error text is secondary.
        when (statusCode) {
            // An auth status wins over whatever the error text says.
            401, 403 -> return SyncProblem.KEY_REJECTED
        }
        // Any status of 500 or above is a server error, even if the text mentions reconciliation.
        if (statusCode != null && statusCode >= 500) return SyncProblem.SERVER_ERROR

        val e = error.lowercase()
        // Case-insensitive match. It applies to a null status and to any status below 500 except
        // 401 and 403.
        if ("reconciliation" in e || "target mismatch" in e) return SyncProblem.RECONCILIATION_REQUIRED

        // A network failure surfaces as a retryable outcome with no status code.
        if (statusCode == null && retryable && "network error" in e) return SyncProblem.SERVER_UNREACHABLE

        // Health Connect trouble reported without an HTTP status.
        if (statusCode == null && "health connect" in e) return SyncProblem.HEALTH_CONNECT_READ_FAILED

        // For example, a 404 with unrelated text, or a terminal outcome saying "network error"
        // with no status.
        return SyncProblem.OTHER
    }
}
