/*
 * Adapts IncrementalSyncCoordinator.mergePipelineCounters into a (BatchStreamingPipeline) -> Unit
 * function, so it can be passed wherever that callback type is expected. Each call forwards the
 * held references together with the pipeline it receives.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/**
 * Stores the caller's Ref boxes and list themselves, not snapshots of their values, so any update
 * made through them is visible to every other holder of the same boxes.
 */
private class CounterMerger3(
    private val activePipeline: Ref.ObjectRef<BatchStreamingPipeline?>,
    private val activePipelineMerged: Ref.BooleanRef,
    private val pipelineDispatched: Ref.IntRef,
    private val pipelineInserted: Ref.IntRef,
    private val pipelineUpdated: Ref.IntRef,
    private val pipelineDeduplicated: Ref.IntRef,
    private val pipelineStaleIgnored: Ref.IntRef,
    private val pipelineDeleted: Ref.IntRef,
    private val pipelineAlreadyAbsent: Ref.IntRef,
    private val pipelineRejected: Ref.IntRef,
    private val diagnostics: MutableList<String>,
) : (BatchStreamingPipeline) -> Unit {
    override fun invoke(pipeline: BatchStreamingPipeline) {
        // The pipeline is the only per-call input, and every other argument is fixed at
        // construction, so repeated calls all act on one shared set of counters.
        IncrementalSyncCoordinator.mergePipelineCounters(
            activePipeline = activePipeline,
            activePipelineMerged = activePipelineMerged,
            pipelineDispatched = pipelineDispatched,
            pipelineInserted = pipelineInserted,
            pipelineUpdated = pipelineUpdated,
            pipelineDeduplicated = pipelineDeduplicated,
            pipelineStaleIgnored = pipelineStaleIgnored,
            pipelineDeleted = pipelineDeleted,
            pipelineAlreadyAbsent = pipelineAlreadyAbsent,
            pipelineRejected = pipelineRejected,
            diagnostics = diagnostics,
            pipeline = pipeline,
        )
    }
}
