package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.ReadPageResult

/**
 * Lambda‑based handler for extension‑onboarding per‑page processing.
 *
 * Invoked for each page of historical records read by
 * [IncrementalSyncCoordinator]'s extension onboarding workflow.  The page‑level
 * [recordReadCounters] are recorded first, then every operation in the page
 * is fed into [backfillPipeline].  On the first failure, the pipeline
 * counters are merged, and the signalled [SyncOutcome] is thrown as
 * [IncrementalSyncCoordinator.SyncTerminationException].
 */
internal class ExtensionOnboardingPageHandler(
    private val recordReadCounters: (
        totalFetched: Int,
        accepted: Int,
        skipped: Int,
        rejected: Int,
    ) -> Unit,
    private val backfillPipeline: BatchStreamingPipeline,
    private val mergePipelineCounters: (BatchStreamingPipeline) -> Unit,
    private val mergePipelineOutcome: (SyncOutcome) -> SyncOutcome,
) {
    suspend operator fun invoke(result: ReadPageResult) {
        // Total fetched is every record the page read: 40 operations, 3 skipped and 2 rejected
        // give 45. It is recorded before feeding, so it stands even if the page fails.
        recordReadCounters(
            result.operations.size + result.skippedCount + result.rejectedCount,
            result.operations.size,
            result.skippedCount,
            result.rejectedCount,
        )
        for (op in result.operations) {
            when (val feedResult = backfillPipeline.feedOperation(op)) {
                is PipelineFeedResult.Success -> { /* continue with the next operation */ }
                is PipelineFeedResult.Failure -> {
                    // Merged before throwing so operations fed before the failure stay counted;
                    // the rest of this page is never fed.
                    mergePipelineCounters(backfillPipeline)
                    throw IncrementalSyncCoordinator.SyncTerminationException(
                        mergePipelineOutcome(feedResult.outcome),
                    )
                }
            }
        }
    }
}
