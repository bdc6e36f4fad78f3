package com.ralrafen.healthassistant.sync

// Function reference to executeSync's local onMetricFailed, bound to the failure and diagnostic lists.
internal class IncrementalSyncCoordinator_executeSync20(
    private val failedMetrics: MutableList<String>,
    private val diagnostics: MutableList<String>,
) : (String, String) -> Unit {
    /**
     * Both lists are the caller's own, so onMetricFailed's changes reach executeSync directly.
     * Named arguments keep the same-typed pairs from swapping.
     */
    override fun invoke(
        metricName: String,
        reason: String,
    ) = IncrementalSyncCoordinator.onMetricFailed(
        failedMetrics = failedMetrics,
        diagnostics = diagnostics,
        metric = metricName,
        message = reason,
    )
}
