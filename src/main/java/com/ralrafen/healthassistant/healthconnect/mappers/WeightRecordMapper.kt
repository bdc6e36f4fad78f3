/*
 * Checks a Health Connect weight reading and turns it into a point-in-time upsert operation that
 * carries the weight in kilograms. The map call runs the origin skip check, the blank id check, a
 * finiteness check and then a range check. The first failure returns Skipped or Rejected. A record
 * that passes gets timeUtc and zoneOffset from the reading, while the interval fields are null.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object WeightRecordMapper {

    fun map(record: WeightRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName

        val skipReason = HealthConnectOrigins.skipReason(packageName)
        if (skipReason != null) return MappingResult.Skipped(skipReason)

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        val weightKg = record.weight.inKilograms
        // This test must come before the range check. Every comparison with NaN is false, so a NaN
        // weight would otherwise pass the range test below.
        if (!weightKg.isFinite()) {
            return MappingResult.Rejected("Weight value is not finite: $weightKg")
        }
        // Both bounds are inclusive, so 0.0 and 1000.0 are accepted.
        if (weightKg < 0.0 || weightKg > 1000.0) {
            return MappingResult.Rejected(
                "Weight out of bounds: $weightKg (must be 0.0..1000.0)"
            )
        }

        return MappingResult.Success(
            UpsertOperation(
                operation = "upsert",
                recordType = TransportRecordType.WEIGHT_RECORD,
                id = record.metadata.id,
                dataOrigin = packageName,
                lastModifiedTimeUtc = TransportTime.formatUtc(record.metadata.lastModifiedTime),
                clientRecordId = record.metadata.clientRecordId,
                clientRecordVersion = record.metadata.clientRecordVersion,
                recordingMethod = record.metadata.recordingMethod,
                device = extractDevice(record.metadata.device),
                startTimeUtc = null,
                endTimeUtc = null,
                startZoneOffset = null,
                endZoneOffset = null,
                timeUtc = TransportTime.formatUtc(record.time),
                zoneOffset = TransportTime.formatZoneOffset(record.zoneOffset),
                data = buildJsonObject {
                    // The value is the kilogram figure read through inKilograms, so the data
                    // always uses kilograms whatever unit the record holds.
                    put("weight_kilograms", weightKg)
                },
            ),
        )
    }

    /**
     * A null device stays null. Otherwise its three fields are copied across unchanged.
     */
    private fun extractDevice(device: Device?): TransportDevice? {
        if (device == null) return null
        return TransportDevice(
            manufacturer = device.manufacturer,
            model = device.model,
            type = device.type,
        )
    }
}
