/*
 * Turns a Health Connect body fat reading into an upsert operation carrying one percentage field,
 * or into a Skipped or Rejected result. The checks run as origin, record ID, finiteness, then
 * range, and the first failure is returned.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.BodyFatRecord
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BodyFatRecordMapper {

    fun map(record: BodyFatRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName
        HealthConnectOrigins.skipReason(packageName)?.let { return MappingResult.Skipped(it) }

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Accepted body fat range is 1–80%.
        val percentage = record.percentage.value
        // Percentage.value is on the 0–100 scale, so 25 % arrives as 25.0, not 0.25.
        if (!percentage.isFinite()) {
            return MappingResult.Rejected("Body fat value is not finite: $percentage")
        }
        // Both ends are inclusive, and NaN has already been rejected above with its own message.
        if (percentage !in MeasurementBounds.BODY_FAT_MIN..MeasurementBounds.BODY_FAT_MAX) {
            return MappingResult.Rejected(
                "Body fat out of bounds: $percentage (must be 1.0..80.0)"
            )
        }

        return MappingResult.Success(
            instantOperation(
                recordType = TransportRecordType.BODY_FAT_RECORD,
                metadata = record.metadata,
                time = record.time,
                zoneOffset = record.zoneOffset,
                fields = buildJsonObject {
                    put("percentage", percentage)
                },
            ),
        )
    }
}
