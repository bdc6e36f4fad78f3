package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

// Function reference to executeSync's local mergePipelineOutcome, bound to the shared counters.
internal class IncrementalSyncCoordinator_executeSync19(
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
     * The counters are stored as the caller's own Ref.IntRef boxes and lists, never copied, so any
     * change mergePipelineOutcome makes lands in executeSync's totals and in every other holder of
     * the same references. The argument is forwarded as outcome, and whatever that call
     * returns is returned unchanged. Named arguments keep the seventeen same-typed boxes from
     * being swapped if the callee's parameter order changes.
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
