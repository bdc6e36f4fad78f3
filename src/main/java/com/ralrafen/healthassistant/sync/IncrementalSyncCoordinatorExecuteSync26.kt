package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

// Function reference to executeSync's local mergePipelineOutcome, bound to the shared counters.
internal class IncrementalSyncCoordinator_executeSync26(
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
    private val diagnostics: MutableList<String>,
    private val failedMetrics: MutableList<String>,
) : (SyncOutcome) -> SyncOutcome {
    /**
     * Same wiring as the other mergePipelineOutcome holder. The boxes and lists are the caller's,
     * passed without copying, so updates accumulate into the shared totals rather than a private
     * set. The outcome goes in as outcome and the callee's result is returned as is.
     * Named arguments matter here because every counter has the same type, and a swapped position
     * would otherwise compile.
     */
    override fun invoke(outcome: SyncOutcome): SyncOutcome =
        IncrementalSyncCoordinator.mergePipelineOutcome(
            totalRecordsRead = totalRecordsRead,
            totalMapped = totalMapped,
            totalSkipped = totalSkipped,
            totalRejectedPreFlight = totalRejectedPreFlight,
            pipelineDispatched = pipelineDispatched,
            pipelineInserted = pipelineInserted,
            pipelineUpdated = pipelineUpdated,
            pipelineDeduplicated = pipelineDeduplicated,
            pipelineStaleIgnored = pipelineStaleIgnored,
            pipelineDeleted = pipelineDeleted,
            pipelineAlreadyAbsent = pipelineAlreadyAbsent,
            pipelineRejected = pipelineRejected,
            changesObserved = changesObserved,
            changesUpserted = changesUpserted,
            changesDeleted = changesDeleted,
            changesSkipped = changesSkipped,
            changesRejected = changesRejected,
            diagnostics = diagnostics,
            failedMetrics = failedMetrics,
            outcome = outcome,
        )
}
