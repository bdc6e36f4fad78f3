package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncOutcome
import com.ralrafen.healthassistant.sync.SyncSummary

/** Rules of the 7-day upload: metrics first, then sleep and workouts. */
object WeekUpload {

    /** Sleep and workouts follow only a successful metrics upload. */
    fun continuesAfterMetrics(metricsOutcome: SyncOutcome): Boolean =
        metricsOutcome is SyncOutcome.Success

    /**
     * Joins both parts into one result; the problem is the first part's that has one
     * ([SyncProblemClassifier]). A null [eventsOutcome] means sleep and workouts never started.
     */
    fun combine(metricsOutcome: SyncOutcome, eventsOutcome: SyncOutcome?): WeekUploadResult =
        WeekUploadResult(
            metricsOutcome,
            eventsOutcome,
            SyncProblemClassifier.classify(metricsOutcome)
                ?: eventsOutcome?.let { SyncProblemClassifier.classify(it) },
        )

    /** The summary of an outcome; Busy has none. */
    internal fun summaryOf(outcome: SyncOutcome): SyncSummary? = when (outcome) {
        is SyncOutcome.Success -> outcome.summary
        is SyncOutcome.RetryableFailure -> outcome.summary
        is SyncOutcome.TerminalFailure -> outcome.summary
        is SyncOutcome.PermissionRevoked -> outcome.summary
        SyncOutcome.Busy -> null
    }
}
