/*
 * A delete request that names the record to remove by type and ID, with snake_case JSON keys for
 * both fields.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The operation field defaults to "delete", so callers supply only the record type and ID.
 */
@Serializable
data class DeleteOperation(
    override val operation: String = "delete",
    @SerialName("record_type")
    override val recordType: TransportRecordType,
    @SerialName("record_id")
    override val recordId: String,
) : TransportOperation()
