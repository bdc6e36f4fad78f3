/*
 * Maps every sync outcome to its list of failed metrics, taken from the outcome's summary.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncOutcome

fun failedMetricsOf(outcome: SyncOutcome): List<String> = when (outcome) {
    is SyncOutcome.Success -> outcome.summary.failedMetrics
    is SyncOutcome.RetryableFailure -> outcome.summary.failedMetrics
    is SyncOutcome.TerminalFailure -> outcome.summary.failedMetrics
    is SyncOutcome.PermissionRevoked -> outcome.summary.failedMetrics
    // Busy carries no summary, so it yields an empty list.
    SyncOutcome.Busy -> emptyList()
}
