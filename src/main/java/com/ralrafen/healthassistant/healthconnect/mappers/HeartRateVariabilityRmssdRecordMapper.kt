/*
 * Checks one RMSSD record in order: origin skip, blank ID, finiteness, then range, and returns the
 * first failure as Skipped or Rejected. A record that passes every check becomes an
 * UpsertOperation with the measurement time and offset in the instant slots and the millisecond
 * value as its only payload field.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-record Health Connect -> Transport mapper for [HeartRateVariabilityRmssdRecord].
 *
 * Maps a Health Connect instant RMSSD HRV measurement to a single canonical upsert operation,
 * validating finiteness and plausible bounds (1.0 .. 200.0ms).
 */
object HeartRateVariabilityRmssdRecordMapper {

    fun map(record: HeartRateVariabilityRmssdRecord): MappingResult<UpsertOperation> {
        // An origin that HealthConnectOrigins reports a skip reason for yields Skipped before any
        // value checks run.
        val skipReason = HealthConnectOrigins.skipReason(record.metadata.dataOrigin.packageName)
        if (skipReason != null) {
            return MappingResult.Skipped(skipReason)
        }
        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        val hrv = record.heartRateVariabilityMillis
        // This check must come before the range test, because NaN makes both comparisons below
        // false and would otherwise pass as in range.
        if (!hrv.isFinite()) {
            return MappingResult.Rejected("Heart rate variability value is not finite: $hrv")
        }
        // Both bounds are inclusive: 1.0 and 200.0 pass, while 0.99 and 200.01 are rejected.
        if (hrv < 1.0 || hrv > 200.0) {
            return MappingResult.Rejected("Heart rate variability out of bounds: $hrv (must be 1.0..200.0)")
        }

        // The four interval time and offset slots stay null because this record has a single
        // instant.
        return MappingResult.Success(
            UpsertOperation(
                "upsert",
                TransportRecordType.HRV_RECORD,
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
                    put("heart_rate_variability_millis", hrv)
                },
            ),
        )
    }

    /**
     * Returns null when the record carries no device.
     */
    private fun extractDevice(device: Device?): TransportDevice? = device?.let {
        TransportDevice(
            it.manufacturer,
            it.model,
            it.type,
        )
    }
}
