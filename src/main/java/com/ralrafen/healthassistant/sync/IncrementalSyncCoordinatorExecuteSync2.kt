/*
 * Turns the buildSummary step into a no-argument function that returns a SyncSummary. The
 * constructor keeps seventeen integer boxes and the diagnostic and failure lists from its creator.
 * invoke passes those same objects to IncrementalSyncCoordinator.buildSummary, so the callee gets
 * the counters and lists as they stand when invoke runs, not as they stood at construction.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

// Function reference to executeSync's local buildSummary, bound to the shared counters.
internal class IncrementalSyncCoordinator_executeSync2(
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
) : () -> SyncSummary {
    /**
     * Nothing is read or copied here: each box and list goes over as the same object, so any
     * change the callee makes is seen by every holder of those references. diagnostics and
     * failedMetrics share a type, as do all seventeen counters, so a swap by position would still
     * compile; the names keep each value in its slot.
     */
    override fun invoke(): SyncSummary =
        IncrementalSyncCoordinator.buildSummary(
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
        )
}
