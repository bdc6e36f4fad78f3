/*
 * Turns one heart rate record into a Success, Rejected or Skipped result by running checks in a
 * fixed order: origin skip, blank ID, interval, sample count, per-sample bounds, then per-second
 * duplicates. The first failing check returns at once, so later checks never see that record. Only
 * a record that passes every check is built into an UpsertOperation, whose payload lists the
 * samples sorted by time.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Per-record Health Connect -> Transport mapper for [HeartRateRecord].
 *
 * Maps a Health Connect heart rate record (an interval with a series of beats-per-minute
 * readings) to a single canonical upsert operation, enforcing interval and sample
 * validation rules while strictly rejecting atomic canonicalization collisions.
 */
object HeartRateRecordMapper {

    fun map(record: HeartRateRecord): MappingResult<UpsertOperation> {
        // The origin check runs first, so a record from a skipped origin comes back Skipped even
        // if its ID or samples would otherwise be rejected.
        val skipReason = HealthConnectOrigins.skipReason(record.metadata.dataOrigin.packageName)
        if (skipReason != null) {
            return MappingResult.Skipped(skipReason)
        }
        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Equal start and end times fail here because isBefore is strict, so an interval of zero
        // length is rejected.
        if (!record.startTime.isBefore(record.endTime)) {
            return MappingResult.Rejected("Invalid interval: startTime (${record.startTime}) must be strictly before endTime (${record.endTime})")
        }

        val samples = record.samples
        if (samples.isEmpty()) {
            return MappingResult.Rejected("Heart rate samples series is empty")
        }
        // A series of exactly 1440 samples passes, while 1441 is rejected.
        if (samples.size > 1440) {
            return MappingResult.Rejected("Heart rate samples exceed maximum of 1440: ${samples.size}")
        }

        for (sample in samples) {
            val bpm = sample.beatsPerMinute
            if (bpm !in 1L..300L) {
                return MappingResult.Rejected("Heart rate BPM out of bounds: $bpm (must be 1..300)")
            }
            // Both endpoints are inclusive: a sample stamped exactly at startTime or endTime is
            // accepted.
            if (sample.time.isBefore(record.startTime) || sample.time.isAfter(record.endTime)) {
                return MappingResult.Rejected("Sample timestamp ${sample.time} is outside record interval [${record.startTime}, ${record.endTime}]")
            }
        }

        // Sort samples chronologically.
        val sortedSamples = samples.sortedBy { it.time }

        // Canonicalize seconds (truncate to SECONDS) and enforce fail-closed atomic rejection collisions.
        val seenSecondsSet = mutableSetOf<Long>()
        for (sample in sortedSamples) {
            // Truncation drops the fraction of the second, so samples at 10:00:05.100 and
            // 10:00:05.900 give the same epoch second. The second add then returns false, and the
            // whole record is rejected rather than one sample being dropped.
            val epochSec = sample.time.truncatedTo(ChronoUnit.SECONDS).epochSecond
            if (!seenSecondsSet.add(epochSec)) {
                return MappingResult.Rejected("Duplicate canonical-second heart rate timestamp collision at second $epochSec. Entire record rejected per atomic series replacement contract.")
            }
        }

        // Interval records fill the start and end time and offset slots and leave the two instant
        // slots null. The payload's samples follow the order of sortedSamples.
        return MappingResult.Success(
            UpsertOperation(
                "upsert",
                TransportRecordType.HEART_RATE_RECORD,
                record.metadata.id,
                record.metadata.dataOrigin.packageName,
                TransportTime.formatUtc(record.metadata.lastModifiedTime),
                record.metadata.clientRecordId,
                record.metadata.clientRecordVersion,
                record.metadata.recordingMethod,
                extractDevice(record.metadata.device),
                TransportTime.formatUtc(record.startTime),
                TransportTime.formatUtc(record.endTime),
                TransportTime.formatZoneOffset(record.startZoneOffset),
                TransportTime.formatZoneOffset(record.endZoneOffset),
                null,
                null,
                buildJsonObject {
                    putJsonArray("samples") {
                        sortedSamples.forEach { s ->
                            add(
                                buildJsonObject {
                                    // Each sample's time is passed as recorded, not as the
                                    // truncated second used for the collision check.
                                    put("time_utc", TransportTime.formatUtc(s.time))
                                    put("bpm", s.beatsPerMinute)
                                }
                            )
                        }
                    }
                },
            ),
        )
    }

    /**
     * A missing device maps to null rather than to an empty TransportDevice.
     */
    private fun extractDevice(device: Device?): TransportDevice? = device?.let {
        TransportDevice(
            it.manufacturer,
            it.model,
            it.type,
        )
    }
}
