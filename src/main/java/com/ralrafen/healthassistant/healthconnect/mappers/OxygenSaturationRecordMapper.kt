/*
 * Checks one oxygen saturation record in order: origin skip, blank ID, finiteness, then range, and
 * returns the first failure as Skipped or Rejected. A record that passes becomes an
 * UpsertOperation with its instant time and offset and the percentage as the only payload field.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-record Health Connect -> Transport mapper for [OxygenSaturationRecord].
 *
 * Maps a Health Connect instant oxygen saturation % measurement to a single canonical upsert operation,
 * validating finiteness and plausible bounds (0.0 .. 100.0%).
 */
object OxygenSaturationRecordMapper {

    fun map(record: OxygenSaturationRecord): MappingResult<UpsertOperation> {
        val skipReason = HealthConnectOrigins.skipReason(record.metadata.dataOrigin.packageName)
        if (skipReason != null) {
            return MappingResult.Skipped(skipReason)
        }
        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // The checks below treat this Double on a 0.0..100.0 scale, and the same value is written
        // unchanged to the payload.
        val spo2 = record.percentage.value
        // Finiteness is checked first because NaN fails both comparisons below and would pass the
        // range test.
        if (!spo2.isFinite()) {
            return MappingResult.Rejected("Oxygen saturation value is not finite: $spo2")
        }
        // Both ends are inclusive, so unlike the HRV mapper a value of 0.0 is accepted here.
        if (spo2 < 0.0 || spo2 > 100.0) {
            return MappingResult.Rejected("Oxygen saturation percentage out of bounds: $spo2 (must be 0.0..100.0)")
        }

        // The interval time slots stay null, and only the instant time and zone offset are filled.
        return MappingResult.Success(
            UpsertOperation(
                "upsert",
                TransportRecordType.OXYGEN_SATURATION_RECORD,
                record.metadata.id,
                record.metadata.dataOrigin.packageName,
                TransportTime.formatUtc(record.metadata.lastModifiedTime),
                record.metadata.clientRecordId,
                record.metadata.clientRecordVersion,
                record.metadata.recordingMethod,
                extractDevice(record.metadata.device),
                null,
                null,
                null,
                null,
                TransportTime.formatUtc(record.time),
                TransportTime.formatZoneOffset(record.zoneOffset),
                buildJsonObject {
                    put("percentage", spo2)
                },
            ),
        )
    }

    /**
     * A null device gives a null TransportDevice.
     */
    private fun extractDevice(device: Device?): TransportDevice? = device?.let {
        TransportDevice(
            it.manufacturer,
            it.model,
            it.type,
        )
    }
}
