/*
 * Holds either a stateless Success, or a Failure that pairs its PipelineFailureReason with a
 * SyncOutcome.
 */
package com.ralrafen.healthassistant.sync

sealed class PipelineFeedResult {
    object Success : PipelineFeedResult()
    data class Failure(
        val reason: PipelineFailureReason,
        val outcome: SyncOutcome,
    ) : PipelineFeedResult()
}
