package com.ralrafen.healthassistant.alerts

import kotlinx.serialization.json.Json

/**
 * JSON for the backend's /api/device/status response. ignoreUnknownKeys tolerates fields
 * this app does not model so an unknown field never breaks polling; explicitNulls=false
 * leaves null values out when encoding the cached copy.
 */
object DeviceStatusJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Throws on malformed JSON; a missing glucose or basal key falls back to that field's default
     * instead.
     */
    fun parse(body: String): DeviceStatus =
        json.decodeFromString(DeviceStatus.serializer(), body)

    fun encode(status: DeviceStatus): String =
        json.encodeToString(DeviceStatus.serializer(), status)
}
