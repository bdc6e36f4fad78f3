/*
 * A batch that one client device uploads: its device ID, sync type, UTC timestamp string and an
 * ordered list of operations.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each element of operations is encoded and decoded with TransportOperationSerializer, including
 * subclasses such as DeleteOperation.
 */
@Serializable
data class IngestionBatchRequest(
    @SerialName("client_device_id")
    val clientDeviceId: String,
    @SerialName("sync_type")
    val syncType: TransportSyncType,
    @SerialName("batch_timestamp_utc")
    val batchTimestampUtc: String,
    val operations: List<
        @Serializable(with = TransportOperationSerializer::class)
        TransportOperation,
    >,
)
