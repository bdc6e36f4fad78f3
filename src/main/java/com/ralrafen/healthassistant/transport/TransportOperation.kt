/*
 * Sealed record operation, serialized by a custom serializer; subtypes supply record type,
 * operation and id.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.Serializable

@Serializable(with = TransportOperationSerializer::class)
sealed class TransportOperation {
    abstract val recordType: TransportRecordType
    abstract val operation: String
    abstract val recordId: String
}
