/*
 * Lets a two-string (metric name, reason) callback reach
 * IncrementalSyncCoordinator.onMetricFailed, carrying the failed-metrics and diagnostics lists
 * bound at construction.
 */
package com.ralrafen.healthassistant.sync

/** Reference to the metric-failure handler local to executeSync. */
internal class MetricFailedReferenceFreshT0_2(
    private val failedMetrics: MutableList<String>,
    private val diagnostics: MutableList<String>
) : (String, String) -> Unit {
    override fun invoke(
        metricName: String,
        reason: String
    ) {
        // The lists are the same objects handed to the constructor, so entries accumulate across
        // calls in caller-owned storage.
        IncrementalSyncCoordinator.onMetricFailed(
            failedMetrics,
            diagnostics,
            metricName,
            reason
        )
    }
}
