/*
 * Converts Health Connect record metadata into the transport layer's upsert operation. It copies
 * identity, origin, modification time and device, so record-specific code only supplies times,
 * offsets and data.
 */
package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.JsonElement

object HealthConnectMetadataMapper {
    /**
     * A null device maps to null rather than to an empty TransportDevice; otherwise manufacturer,
     * model and type are copied unchanged.
     */
    fun extractDevice(device: Device?): TransportDevice? =
        device?.let {
            TransportDevice(
                manufacturer = it.manufacturer,
                model = it.model,
                type = it.type,
            )
        }

    /**
     * The operation is always the literal "upsert" and the data origin is the writing package's
     * name. Callers leave the time, offset or data arguments null when their record type has none.
     */
    fun createUpsertSkeleton(
        recordType: TransportRecordType,
        metadata: Metadata,
        startTimeUtc: String? = null,
        endTimeUtc: String? = null,
        startZoneOffset: String? = null,
        endZoneOffset: String? = null,
        data: JsonElement? = null,
    ): UpsertOperation =
        UpsertOperation(
            operation = "upsert",
            recordType = recordType,
            id = metadata.id,
            dataOrigin = metadata.dataOrigin.packageName,
            lastModifiedTimeUtc = TransportTime.formatUtc(metadata.lastModifiedTime),
            clientRecordId = metadata.clientRecordId,
            clientRecordVersion = metadata.clientRecordVersion,
            recordingMethod = metadata.recordingMethod,
            device = extractDevice(metadata.device),
            startTimeUtc = startTimeUtc,
            endTimeUtc = endTimeUtc,
            startZoneOffset = startZoneOffset,
            endZoneOffset = endZoneOffset,
            data = data,
        )

}
