package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncOutcome

/**
 * Result of the 7-day upload: the metrics outcome, the sleep/workouts outcome (null when not
 * started) and the problem to show, if any.
 */
data class WeekUploadResult(
    val metrics: SyncOutcome?,
    val events: SyncOutcome?,
    val problem: SyncProblem?,
) {
    /** True when both parts ran to success; the records were sent. */
    val succeeded: Boolean
        get() = problem == null && metrics is SyncOutcome.Success && events is SyncOutcome.Success

    /** Another upload was running, so this one did not start. */
    val busy: Boolean
        get() = metrics is SyncOutcome.Busy || events is SyncOutcome.Busy

    /** Records sent by both parts together ([SyncDisplay.recordsSent]). */
    val totalSent: Int
        get() = listOfNotNull(metrics, events).sumOf { outcome ->
            WeekUpload.summaryOf(outcome)?.let { SyncDisplay.recordsSent(it) } ?: 0
        }

    /** Metrics whose Health Connect read failed, in either part; non-empty means partial. */
    val failedMetrics: List<String>
        get() = listOfNotNull(metrics, events).flatMap { failedMetricsOf(it) }
}
