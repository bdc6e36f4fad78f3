/*
 * Checks a Health Connect steps record and turns it into an interval upsert operation that carries
 * the step count. The map call runs the origin skip check, the blank id check, the interval check
 * and the count range check in that order. The first failure returns Skipped or Rejected. A record
 * that passes all of them gets start and end times with their zone offsets, while the
 * point-in-time fields are null. The count is the only value in the JSON data.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StepsRecordMapper {

    fun map(record: StepsRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName

        val skipReason = HealthConnectOrigins.skipReason(packageName)
        if (skipReason != null) return MappingResult.Skipped(skipReason)

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Equal start and end times are rejected along with reversed ones, so a steps record must
        // cover a span of non-zero length.
        if (!record.startTime.isBefore(record.endTime)) {
            return MappingResult.Rejected(
                "Invalid interval: startTime (${record.startTime}) must be strictly before endTime (${record.endTime})"
            )
        }

        val stepCount = record.count
        // Both bounds are inclusive, so 1 and 1,000,000 pass. A record with zero steps is rejected
        // rather than sent.
        if (stepCount < 1 || stepCount > 1_000_000) {
            return MappingResult.Rejected(
                "Step count out of bounds: $stepCount (must be 1..1000000)"
            )
        }

        return MappingResult.Success(
            UpsertOperation(
                operation = "upsert",
                recordType = TransportRecordType.STEPS_RECORD,
                id = record.metadata.id,
                dataOrigin = packageName,
                lastModifiedTimeUtc = TransportTime.formatUtc(record.metadata.lastModifiedTime),
                clientRecordId = record.metadata.clientRecordId,
                clientRecordVersion = record.metadata.clientRecordVersion,
                recordingMethod = record.metadata.recordingMethod,
                device = extractDevice(record.metadata.device),
                startTimeUtc = TransportTime.formatUtc(record.startTime),
                endTimeUtc = TransportTime.formatUtc(record.endTime),
                startZoneOffset = TransportTime.formatZoneOffset(record.startZoneOffset),
                endZoneOffset = TransportTime.formatZoneOffset(record.endZoneOffset),
                timeUtc = null,
                zoneOffset = null,
                data = buildJsonObject {
                    // The data holds the count that was checked above, under the key count.
                    put("count", stepCount)
                },
            ),
        )
    }

    /**
     * A null device stays null, so the operation carries no device. Otherwise the manufacturer,
     * model and type are copied across unchanged.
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
