/*
 * Pairs the backend base URL with the client device identifier.
 */
package com.ralrafen.healthassistant.config

data class BridgeConfig(
    val backendBaseUrl: String,
    val clientDeviceId: String
)
