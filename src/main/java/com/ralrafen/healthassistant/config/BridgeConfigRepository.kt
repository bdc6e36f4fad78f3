/*
 * Declares one-shot and Flow reads of BridgeConfig, a base-URL update, and suspending device-ID
 * retrieval.
 */
package com.ralrafen.healthassistant.config

import kotlinx.coroutines.flow.Flow

/**
 * Interface for managing bridge configuration.
 */
interface BridgeConfigRepository {

    suspend fun getConfig(): BridgeConfig

    val configFlow: Flow<BridgeConfig>

    suspend fun updateBackendBaseUrl(url: String)

    suspend fun getOrCreateClientDeviceId(): String
}
