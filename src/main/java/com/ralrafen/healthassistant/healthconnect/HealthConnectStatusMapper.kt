/*
 * Translates the client's integer SDK status into HealthConnectSdkStatus; any code other than
 * available or provider-update-required becomes UNAVAILABLE.
 */
package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.HealthConnectClient

object HealthConnectStatusMapper {
    fun fromSdkInt(statusInt: Int): HealthConnectSdkStatus =
        when (statusInt) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectSdkStatus.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                HealthConnectSdkStatus.PROVIDER_UPDATE_REQUIRED
            else -> HealthConnectSdkStatus.UNAVAILABLE
        }
}
