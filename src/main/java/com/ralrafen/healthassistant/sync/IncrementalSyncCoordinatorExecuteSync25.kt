/*
 * Turns mergePipelineCounters into a function of one BatchStreamingPipeline. It holds the eight
 * pipeline counters, the diagnostics list, a box for an active pipeline that may be null, and a
 * flag box. Unlike the summary and outcome holders, it carries no totals, no changes counters and
 * no failedMetrics, so the callee gets only pipeline-level state.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

// Function reference to executeSync's local mergePipelineCounters, bound to the pipeline counters.
internal class IncrementalSyncCoordinator_executeSync25(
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
    /**
     * The pipeline argument is passed separately from the activePipeline box, so the callee gets
     * both along with the shared activePipelineMerged flag. The call returns Unit, so the caller
     * reads any result from the shared boxes and list.
     */
    override fun invoke(pipeline: BatchStreamingPipeline) =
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
