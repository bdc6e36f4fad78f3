/*
 * Adapts a function taking a BatchStreamingPipeline to
 * IncrementalSyncCoordinator.mergePipelineCounters, binding the shared active-pipeline slot, a
 * merged flag, eight pipeline counter boxes and the diagnostics list. Because these are Ref boxes,
 * anything the coordinator stores into them is visible to every other object holding the same
 * boxes.
 */
package com.ralrafen.healthassistant.sync

import kotlin.jvm.internal.Ref

/** Reference to executeSync's handler that folds a pipeline's counters into the shared totals. */
internal class PipelineMergeReference(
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
    private val diagnostics: MutableList<String>
) : (BatchStreamingPipeline) -> Unit {
    /**
     * The pipeline to merge arrives per call, while all destination state stays bound from
     * construction.
     */
    override fun invoke(pipeline: BatchStreamingPipeline) {
        // The eight IntRef arguments share one type, so their order must match the coordinator's
        // parameters exactly or counts land in the wrong total.
        IncrementalSyncCoordinator.mergePipelineCounters(
            activePipeline,
            activePipelineMerged,
            pipelineDispatched,
            pipelineInserted,
            pipelineUpdated,
            pipelineDeduplicated,
            pipelineStaleIgnored,
            pipelineDeleted,
            pipelineAlreadyAbsent,
            pipelineRejected,
            diagnostics,
            pipeline
        )
    }
}
