/*
 * Turns IncrementalSyncCoordinator.onMetricFailed into a (metric, message) callback bound to one
 * pair of failedMetrics and diagnostics lists.
 */
package com.ralrafen.healthassistant.sync

internal class MetricFailureHandler(
    private val failedMetrics: MutableList<String>,
    private val diagnostics: MutableList<String>,
) : (String, String) -> Unit {
    /**
     * Both lists are held by reference, so whatever onMetricFailed records ends up in the caller's
     * own lists.
     */
    override fun invoke(metric: String, message: String) {
        IncrementalSyncCoordinator.onMetricFailed(
            failedMetrics = failedMetrics,
            diagnostics = diagnostics,
            metric = metric,
            message = message,
        )
    }
}
