/*
 * Validates a Health Connect exercise session and builds an interval upsert operation directly,
 * without instantOperation, since a session has a start and an end rather than one instant. The
 * checks run as origin, record ID, interval order, exercise type sign, then title and notes
 * length, and the first failure is returned. Metadata times, start and end times and their zone
 * offsets are formatted through TransportTime, the device is converted by extractDevice, and the
 * domain fields go into a JSON object.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Maps a Health Connect [ExerciseSessionRecord] to an [UpsertOperation].
 *
 * Domain JSON fields:
 * - `exercise_type` (Int — see ExerciseSessionRecord.EXERCISE_TYPE_* constants)
 * - `title` (String, optional)
 * - `notes` (String, optional)
 *
 * Laps and exercise routes are not captured.
 */
object ExerciseSessionRecordMapper {

    private const val MAX_TEXT_LENGTH = 500

    fun map(record: ExerciseSessionRecord): MappingResult<UpsertOperation> {
        val packageName = record.metadata.dataOrigin.packageName
        HealthConnectOrigins.skipReason(packageName)?.let { return MappingResult.Skipped(it) }

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Equal start and end times are rejected too, so a zero-length session never reaches the
        // transport.
        if (!record.startTime.isBefore(record.endTime)) {
            return MappingResult.Rejected(
                "Invalid interval: startTime (${record.startTime}) must be strictly before endTime (${record.endTime})"
            )
        }

        if (record.exerciseType < 0) {
            return MappingResult.Rejected("Exercise type is negative: ${record.exerciseType}")
        }

        record.title?.let { title ->
            if (title.length > MAX_TEXT_LENGTH) {
                return MappingResult.Rejected(
                    "Exercise title length (${title.length}) exceeds $MAX_TEXT_LENGTH characters"
                )
            }
        }
        record.notes?.let { notes ->
            if (notes.length > MAX_TEXT_LENGTH) {
                return MappingResult.Rejected(
                    "Exercise notes length (${notes.length}) exceeds $MAX_TEXT_LENGTH characters"
                )
            }
        }

        // Interval record: no single instant time / zone offset.
        return MappingResult.Success(
            UpsertOperation(
                "upsert",
                TransportRecordType.EXERCISE_SESSION_RECORD,
                record.metadata.id,
                packageName,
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
                    put("exercise_type", record.exerciseType)
                    // Null title or notes are left out of the JSON rather than written as null.
                    // The !! is needed because a property of a class from another module cannot be
                    // smart-cast after the null check.
                    if (record.title != null) put("title", record.title!!)
                    if (record.notes != null) put("notes", record.notes!!)
                },
            )
        )
    }

    /**
     * A missing device maps to null; otherwise the manufacturer, model and type are copied
     * unchanged.
     */
    private fun extractDevice(device: Device?): TransportDevice? =
        device?.let { TransportDevice(it.manufacturer, it.model, it.type) }
}
