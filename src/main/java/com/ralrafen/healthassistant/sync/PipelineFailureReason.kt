/*
 * Lists the five reasons that PipelineFeedResult.Failure can carry.
 */
package com.ralrafen.healthassistant.sync

enum class PipelineFailureReason {
    OVERSIZED_SINGLE_OPERATION,
    WIRE_SIZE_INVARIANT,
    CLIENT_ERROR,
    SERVER_ERROR,
    NETWORK_ERROR,
}
