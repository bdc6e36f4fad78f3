/*
 * Serializable outcome for one ingested record, identifying it by index, record type and id, with
 * a status string classed as terminal or not by a fixed set.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One per-record outcome. */
@Serializable
data class IngestionRecordResult(
    val index: Int,
    @SerialName("record_type") val recordType: String,
    @SerialName("record_id") val recordId: String,
    val operation: String,
    val status: String,
    @SerialName("error_code") val errorCode: String? = null,
) {
    /**
     * True only when status exactly matches a TERMINAL_STATUSES entry; any other status, including
     * case variants, is non-terminal.
     */
    val isTerminal: Boolean get() = status in TERMINAL_STATUSES

    companion object {
        val TERMINAL_STATUSES = setOf(
            "inserted",
            "updated",
            "deduplicated",
            "stale_ignored",
            "deleted",
            "already_absent",
            "rejected_invalid",
            "rejected_origin",
        )
    }
}
