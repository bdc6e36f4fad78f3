/*
 * Turns a Health Connect blood pressure reading into an upsert operation, or into a Skipped or
 * Rejected result that says why not. The checks run in a fixed order, and the first one that fails
 * decides the result: origin, record ID, finiteness, each value's bounds, then systolic above
 * diastolic. Only a reading that passes every check reaches instantOperation, which gets the
 * record's metadata, time and offset plus a JSON object holding both pressures, the body position
 * and the measurement location.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.BloodPressureRecord
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BloodPressureRecordMapper {

    fun map(record: BloodPressureRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName
        HealthConnectOrigins.skipReason(packageName)?.let { return MappingResult.Skipped(it) }

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Both values are read in mmHg, so the bounds and the JSON fields use one unit whatever
        // unit the source recorded.
        val systolic = record.systolic.inMillimetersOfMercury
        val diastolic = record.diastolic.inMillimetersOfMercury
        if (!systolic.isFinite() || !diastolic.isFinite()) {
            return MappingResult.Rejected("Blood pressure value is not finite: $systolic/$diastolic")
        }

        // Physiological bounds.
        if (systolic !in MeasurementBounds.SYSTOLIC_MIN..MeasurementBounds.SYSTOLIC_MAX || diastolic !in MeasurementBounds.DIASTOLIC_MIN..MeasurementBounds.DIASTOLIC_MAX) {
            return MappingResult.Rejected("Blood pressure out of bounds: $systolic/$diastolic")
        }

        // Systolic must exceed diastolic.
        if (systolic <= diastolic) {
            // For example, 120/80 passes, while 80/80 or 70/90 is rejected even when each number
            // lies inside its own bounds.
            return MappingResult.Rejected(
                "Systolic ($systolic) must be above diastolic ($diastolic)"
            )
        }

        return MappingResult.Success(
            instantOperation(
                recordType = TransportRecordType.BLOOD_PRESSURE_RECORD,
                metadata = record.metadata,
                time = record.time,
                zoneOffset = record.zoneOffset,
                fields = buildJsonObject {
                    put("systolic_mmhg", systolic)
                    put("diastolic_mmhg", diastolic)
                    put("body_position", record.bodyPosition)
                    put("measurement_location", record.measurementLocation)
                },
            ),
        )
    }
}
