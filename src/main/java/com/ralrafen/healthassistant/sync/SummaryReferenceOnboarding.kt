/*
 * Exposes IncrementalSyncCoordinator.buildSummary as a parameterless function yielding
 * SyncSummary, with seventeen counter boxes and the diagnostics and failed-metrics lists bound at
 * construction. Since each Ref.IntRef is a shared mutable box, the summary reflects the counters
 * when invoke runs, not when this object was created.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/** Reference to executeSync's summary builder over the shared totals. */
internal class SummaryReferenceOnboarding(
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
) : () -> SyncSummary {
    /**
     * No arguments are needed, so this can be called at any point; calling it before all counting
     * is done yields partial totals.
     */
    override fun invoke(): SyncSummary {
        // Forwards the bound references unchanged and in declaration order; because seventeen
        // parameters share the IntRef type, a misordered argument compiles silently and attributes
        // a count to the wrong field.
        return IncrementalSyncCoordinator.buildSummary(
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
            failedMetrics
        )
    }
}
