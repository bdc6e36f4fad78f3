package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.metadata.Metadata
import com.ralrafen.healthassistant.healthconnect.HealthConnectMetadataMapper
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonElement

/** Shared instant metadata envelope; each caller supplies its record-specific [fields] payload. */
internal fun instantOperation(
    recordType: TransportRecordType,
    metadata: Metadata,
    time: Instant,
    zoneOffset: ZoneOffset?,
    fields: JsonElement,
): UpsertOperation =
    UpsertOperation(
        "upsert",
        recordType,
        metadata.id,
        metadata.dataOrigin.packageName,
        TransportTime.formatUtc(metadata.lastModifiedTime),
        metadata.clientRecordId,
        metadata.clientRecordVersion,
        metadata.recordingMethod,
        HealthConnectMetadataMapper.extractDevice(metadata.device),
        null,
        null,
        null,
        null,
        TransportTime.formatUtc(time),
        TransportTime.formatZoneOffset(zoneOffset),
        fields,
    )
