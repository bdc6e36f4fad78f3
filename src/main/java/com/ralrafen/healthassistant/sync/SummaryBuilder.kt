/*
 * Produces a SyncSummary on demand by passing the current tallies to
 * IncrementalSyncCoordinator.buildSummary. It holds the same counter set that the outcome merge
 * uses, minus an outcome argument, so calling it needs no input. Because the Ref boxes are passed
 * rather than numbers copied at construction, the summary works from whatever the boxes hold when
 * buildSummary reads them.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/**
 * Seventeen Ref.IntRef counters and two mutable lists are held by reference. Updates made
 * elsewhere after construction are still visible here.
 */
internal class SummaryBuilder(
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
     * Returns exactly the SyncSummary that buildSummary builds from the bound references. The
     * argument list must stay in step with the constructor when a counter is added or removed.
     */
    override fun invoke() = IncrementalSyncCoordinator.buildSummary(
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
