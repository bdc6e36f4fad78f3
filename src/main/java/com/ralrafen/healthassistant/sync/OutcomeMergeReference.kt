/*
 * Adapts a SyncOutcome-to-SyncOutcome function to IncrementalSyncCoordinator.mergePipelineOutcome,
 * binding seventeen counter boxes and two string lists fixed at construction. Each Ref.IntRef is a
 * mutable box shared with its creator, so invoke hands over the boxes themselves, and the
 * coordinator sees whatever values they hold at call time rather than values from when this object
 * was built.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/** Reference to executeSync's handler that merges the shared totals into a pipeline outcome. */
internal class OutcomeMergeReference(
    private val totalRecordsRead: Ref.IntRef,
    private val totalMapped: Ref.IntRef,
    private val totalSkipped: Ref.IntRef,
    private val totalRejectedPreFlight: Ref.IntRef,
    private val pipelineDispatched: Ref.IntRef,
    private val pipelineInserted: Ref.IntRef,
    private val pipelineUpdated: Ref.IntRef,
    private val pipelineDeduplicated: Ref.IntRef,
    private val pipelineStaleIgnored: Ref.IntRef,
    private val pipelineDeleted: Ref.IntRef,
    private val pipelineAlreadyAbsent: Ref.IntRef,
    private val pipelineRejected: Ref.IntRef,
    private val changesObserved: Ref.IntRef,
    private val changesUpserted: Ref.IntRef,
    private val changesDeleted: Ref.IntRef,
    private val changesSkipped: Ref.IntRef,
    private val changesRejected: Ref.IntRef,
    private val diagnostics: List<String>,
    private val failedMetrics: List<String>
) : (SyncOutcome) -> SyncOutcome {
    /**
     * The incoming outcome is forwarded as the last argument, after all shared totals, and the
     * coordinator's result is returned as is.
     */
    override fun invoke(outcome: SyncOutcome): SyncOutcome {
        // Argument order mirrors the constructor; the seventeen IntRef parameters share one type,
        // so a swap would still compile but report counts under the wrong totals.
        return IncrementalSyncCoordinator.mergePipelineOutcome(
            totalRecordsRead,
            totalMapped,
            totalSkipped,
            totalRejectedPreFlight,
            pipelineDispatched,
            pipelineInserted,
            pipelineUpdated,
            pipelineDeduplicated,
            pipelineStaleIgnored,
            pipelineDeleted,
            pipelineAlreadyAbsent,
            pipelineRejected,
            changesObserved,
            changesUpserted,
            changesDeleted,
            changesSkipped,
            changesRejected,
            diagnostics,
            failedMetrics,
            outcome
        )
    }
}
