/*
 * Holds the same fields and the same forwarding to IncrementalSyncCoordinator.buildSummary as
 * IncrementalSyncCoordinator_executeSync2. It stores references to the caller's boxes and lists,
 * so two holders built over the same objects hand the callee identical state. Each call also
 * reflects counts added after the holder was created.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

// Function reference to executeSync's local buildSummary, bound to the shared counters.
internal class IncrementalSyncCoordinator_executeSync23(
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
     * The call takes no argument and adds nothing of its own; the SyncSummary returned is exactly
     * what buildSummary yields. If a counter is added to or removed from the callee, this
     * constructor, the field list and the named arguments must all change together, because every
     * value reaches the callee only through these fields.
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
