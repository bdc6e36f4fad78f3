/*
 * Turns a Health Connect body temperature reading into an upsert operation holding the Celsius
 * temperature and the measurement location, or into a Skipped or Rejected result. The checks run
 * as origin, record ID, finiteness, then range, and the first failure is returned.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.BodyTemperatureRecord
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BodyTemperatureRecordMapper {

    fun map(record: BodyTemperatureRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName
        HealthConnectOrigins.skipReason(packageName)?.let { return MappingResult.Skipped(it) }

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Reading inCelsius converts whatever unit the source recorded, so a 98.6 F reading is
        // checked and stored as 37.0 C.
        val celsius = record.temperature.inCelsius
        if (!celsius.isFinite()) {
            return MappingResult.Rejected("Body temperature is not finite: $celsius")
        }
        // Accepted range: 25–45 C (77–113 F).
        if (celsius !in MeasurementBounds.TEMPERATURE_MIN_C..MeasurementBounds.TEMPERATURE_MAX_C) {
            return MappingResult.Rejected(
                "Body temperature out of bounds: $celsius (must be 25.0..45.0 C)"
            )
        }

        return MappingResult.Success(
            instantOperation(
                recordType = TransportRecordType.BODY_TEMPERATURE_RECORD,
                metadata = record.metadata,
                time = record.time,
                zoneOffset = record.zoneOffset,
                fields = buildJsonObject {
                    put("temperature_celsius", celsius)
                    // The location is copied as-is, without any check.
                    put("measurement_location", record.measurementLocation)
                },
            ),
        )
    }
}
