/*
 * Checks a Health Connect sleep session and its stages and, when every check passes, builds an
 * interval upsert operation that lists the stages in its JSON data. The checks run in order:
 * origin skip, blank id, session interval, title and notes length, stage count, and then per-stage
 * checks on a copy sorted by start time and then end time. The first failure returns Rejected with
 * a message that names the values at fault. The same sorted list that was checked is the one
 * written out, so the emitted stages come in chronological order and never overlap.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Device
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.transport.TransportDevice
import com.ralrafen.healthassistant.transport.TransportRecordType
import com.ralrafen.healthassistant.transport.TransportTime
import com.ralrafen.healthassistant.transport.UpsertOperation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SleepSessionRecordMapper {
    /**
     * The count is checked before sorting, so an oversized stage list is rejected without ever
     * being sorted.
     */
    private const val MAX_STAGES_COUNT = 100
    /**
     * The limit applies to the title and the notes separately. A length of exactly 500 is
     * accepted.
     */
    private const val MAX_TEXT_LENGTH = 500
    /**
     * An inclusive range of eight accepted stage codes, from 0 to 7.
     */
    private val VALID_STAGE_TYPES = 0..7

    fun map(record: SleepSessionRecord): MappingResult<UpsertOperation> {
        val dataOrigin = record.metadata.dataOrigin.packageName

        val skipReason = HealthConnectOrigins.skipReason(dataOrigin)
        if (skipReason != null) return MappingResult.Skipped(skipReason)

        if (record.metadata.id.isBlank()) {
            return MappingResult.Rejected("Record ID is empty")
        }

        // Equal start and end times fail as well as reversed ones, so a zero-length session is
        // rejected.
        if (!record.startTime.isBefore(record.endTime)) {
            return MappingResult.Rejected(
                "Invalid interval: startTime (${record.startTime}) must be strictly before endTime (${record.endTime})"
            )
        }

        // A null title skips this check and is later left out of the data.
        record.title?.let { title ->
            if (title.length > MAX_TEXT_LENGTH) {
                return MappingResult.Rejected("Sleep title length (${title.length}) exceeds $MAX_TEXT_LENGTH characters")
            }
        }

        record.notes?.let { notes ->
            if (notes.length > MAX_TEXT_LENGTH) {
                return MappingResult.Rejected("Sleep notes length (${notes.length}) exceeds $MAX_TEXT_LENGTH characters")
            }
        }

        val stages = record.stages
        if (stages.size > MAX_STAGES_COUNT) {
            return MappingResult.Rejected("Sleep stages count (${stages.size}) exceeds limit of $MAX_STAGES_COUNT")
        }

        // Sorting lets the overlap check compare only neighbours. For example, stages
        // [02:00,03:00] and [01:00,02:30] sort to [01:00,02:30],[02:00,03:00]. Because 02:00 is
        // before 02:30, the pair is rejected as overlapping.
        val sortedStages = stages.sortedWith(compareBy({ it.startTime }, { it.endTime }))
        for (i in sortedStages.indices) {
            val stage = sortedStages[i]

            if (stage.stage !in VALID_STAGE_TYPES) {
                return MappingResult.Rejected("Invalid sleep stage code: ${stage.stage} (must be in $VALID_STAGE_TYPES)")
            }

            if (!stage.startTime.isBefore(stage.endTime)) {
                return MappingResult.Rejected(
                    "Invalid stage interval: startTime (${stage.startTime}) must be strictly before endTime (${stage.endTime})"
                )
            }

            // A stage may touch the session bounds: starting exactly at the session start or
            // ending exactly at the session end passes, because only strictly earlier or strictly
            // later values fail.
            if (stage.startTime.isBefore(record.startTime) || stage.endTime.isAfter(record.endTime)) {
                return MappingResult.Rejected(
                    "Stage interval [${stage.startTime}, ${stage.endTime}] outside parent session interval [${record.startTime}, ${record.endTime}]"
                )
            }

            if (i > 0) {
                val prevStage = sortedStages[i - 1]
                // Adjacent stages may share a boundary. A previous stage ending at 02:00 and the
                // next starting at 02:00 passes, because isBefore is strict.
                if (stage.startTime.isBefore(prevStage.endTime)) {
                    return MappingResult.Rejected(
                        "Overlapping sleep stages detected: [${prevStage.startTime}, ${prevStage.endTime}] overlaps with [${stage.startTime}, ${stage.endTime}]"
                    )
                }
            }
        }

        return MappingResult.Success(
            UpsertOperation(
                operation = "upsert",
                recordType = TransportRecordType.SLEEP_SESSION_RECORD,
                id = record.metadata.id,
                dataOrigin = dataOrigin,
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
                    // When title or notes is null, its key is left out rather than written as a
                    // JSON null.
                    record.title?.let { put("title", it) }
                    record.notes?.let { put("notes", it) }
                    // The stages array is always present, and it is empty when the session has no
                    // stages.
                    putJsonArray("stages") {
                        for (stage in sortedStages) {
                            add(
                                buildJsonObject {
                                    put("stage_type", stage.stage)
                                    put("start_time_utc", TransportTime.formatUtc(stage.startTime))
                                    put("end_time_utc", TransportTime.formatUtc(stage.endTime))
                                }
                            )
                        }
                    }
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
