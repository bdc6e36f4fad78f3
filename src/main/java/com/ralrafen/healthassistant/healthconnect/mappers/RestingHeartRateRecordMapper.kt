/*
 * Turns a Health Connect resting heart rate reading into a transport upsert operation, or explains
 * why it was not turned into one. The map call runs its checks in a fixed order: the origin skip
 * check, then the blank id check, then the bpm range check. The first check that fails decides the
 * result, so a skipped origin is reported as Skipped even when its id is also blank. A record that
 * passes becomes a point-in-time operation. Its interval fields are null, and timeUtc and
 * zoneOffset carry the instant of the reading.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object RestingHeartRateRecordMapper {

    fun map(record: RestingHeartRateRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName

        val skipReason = HealthConnectOrigins.skipReason(packageName)
        // A non-null reason means the origin is excluded. Returning Skipped rather than Rejected
        // keeps excluded sources apart from invalid data.
        if (skipReason != null) return MappingResult.Skipped(skipReason)

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        val bpm = record.beatsPerMinute
        // Both bounds are inclusive, so 1 and 300 pass while 0 and 301 are rejected.
        if (bpm < 1 || bpm > 300) {
            return MappingResult.Rejected(
                "Resting heart rate out of bounds: $bpm (must be 1..300)"
            )
        }

        return MappingResult.Success(
            UpsertOperation(
                operation = "upsert",
                recordType = TransportRecordType.RESTING_HEART_RATE_RECORD,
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
                    put("beats_per_minute", bpm)
                },
            ),
        )
    }

    /**
     * A null device stays null, so the operation carries no device block. Otherwise the
     * manufacturer, model and type are copied across unchanged.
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
