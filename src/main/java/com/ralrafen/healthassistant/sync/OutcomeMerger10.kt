/*
 * Binds a full set of sync tallies to IncrementalSyncCoordinator.mergePipelineOutcome and presents
 * the result as a (SyncOutcome) -> SyncOutcome function. The read, mapped, skipped and pre-flight
 * totals, the pipeline counters, the change counters and both string lists are fixed at
 * construction. Only the outcome varies from one call to the next.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/**
 * Holds seventeen Ref.IntRef boxes and two mutable lists by reference. Several function objects
 * built over the same boxes therefore observe and affect one shared tally rather than separate
 * copies.
 */
private class OutcomeMerger10(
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
     * The returned outcome is exactly what mergePipelineOutcome produces. Adding or removing a
     * counter means changing both the constructor and this argument list, since the names are
     * matched one to one.
     */
    override fun invoke(outcome: SyncOutcome): SyncOutcome = IncrementalSyncCoordinator.mergePipelineOutcome(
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
