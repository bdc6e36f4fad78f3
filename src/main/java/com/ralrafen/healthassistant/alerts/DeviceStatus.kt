package com.ralrafen.healthassistant.alerts

import kotlinx.serialization.Serializable

// Payload of the backend's /api/device/status route.
@Serializable
data class DeviceStatus(
    val glucose: GlucoseNow = GlucoseNow(),
    val basal: BasalNow = BasalNow(),
)
