/*
 * Serializable batch ingestion reply; records default to an empty list when absent from the input.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.Serializable

@Serializable
data class IngestionBatchResponse(
    val status: String,
    val summary: IngestionBatchSummary,
    val records: List<IngestionRecordResult> = emptyList(),
) {
    /**
     * Exact, case-sensitive match; any other status counts as not durable.
     */
    val isDurableSuccess: Boolean
        get() = status == "success" || status == "processed_with_rejections"
}
