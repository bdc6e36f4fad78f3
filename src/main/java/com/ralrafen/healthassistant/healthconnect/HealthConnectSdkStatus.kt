/*
 * Health Connect availability states that HealthConnectStatusMapper produces from SDK status
 * codes.
 */
package com.ralrafen.healthassistant.healthconnect

enum class HealthConnectSdkStatus {
    AVAILABLE,
    PROVIDER_UPDATE_REQUIRED,
    UNAVAILABLE,
}
