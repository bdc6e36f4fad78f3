package com.ralrafen.healthassistant.sync

/** Reference to the metric-failure handler local to executeSync. */
internal class MetricFailedReference27(
    private val failedMetrics: List<String>,
    private val diagnostics: List<String>
) : (String, String) -> Unit {
    override fun invoke(
        metricName: String,
        reason: String
    ) {
        // Forwards to the shared handler with the lists executeSync passed in, not copies of them.
        IncrementalSyncCoordinator.`executeSync$onMetricFailed`(
            failedMetrics,
            diagnostics,
            metricName,
            reason
        )
    }
}
