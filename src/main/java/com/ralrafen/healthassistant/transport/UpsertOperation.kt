package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Serialized with snake_case keys; operation defaults to "upsert". An interval record sets the
 * start and end fields, an instant record sets timeUtc and zoneOffset, and the others stay null
 * (left out of the JSON).
 */
@Serializable
data class UpsertOperation(
    override val operation: String = "upsert",
    @SerialName("record_type")
    override val recordType: TransportRecordType,
    @SerialName("record_id")
    val id: String,
    @SerialName("data_origin")
    val dataOrigin: String,
    @SerialName("last_modified_time_utc")
    val lastModifiedTimeUtc: String,
    @SerialName("client_record_id")
    val clientRecordId: String? = null,
    @SerialName("client_record_version")
    val clientRecordVersion: Long,
    @SerialName("recording_method")
    val recordingMethod: Int,
    val device: TransportDevice? = null,
    @SerialName("start_time_utc")
    val startTimeUtc: String? = null,
    @SerialName("end_time_utc")
    val endTimeUtc: String? = null,
    @SerialName("start_zone_offset")
    val startZoneOffset: String? = null,
    @SerialName("end_zone_offset")
    val endZoneOffset: String? = null,
    @SerialName("time_utc")
    val timeUtc: String? = null,
    @SerialName("zone_offset")
    val zoneOffset: String? = null,
    val data: JsonElement? = null,
) : TransportOperation() {
    override val recordId: String get() = id
}
