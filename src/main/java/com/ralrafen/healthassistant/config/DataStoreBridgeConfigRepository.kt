package com.ralrafen.healthassistant.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Preferences-backed [BridgeConfigRepository].
 *
 * Backend base URL resolution: if the stored preference is blank/missing, the provided default
 * URL (trimmed) is used instead.
 */
class DataStoreBridgeConfigRepository(
    private val dataStore: DataStore<Preferences>,
    private val defaultApiBaseUrl: String = DEFAULT_BACKEND_BASE_URL,
) : BridgeConfigRepository {

    /**
     * This flow never generates a device id, so it emits an empty clientDeviceId until getConfig
     * or getOrCreateClientDeviceId has persisted one.
     */
    override val configFlow: Flow<BridgeConfig> = dataStore.data.map { preferences ->
        BridgeConfig(
            backendBaseUrl = resolveBackendBaseUrl(preferences[KEY_BACKEND_BASE_URL], defaultApiBaseUrl),
            clientDeviceId = preferences[KEY_CLIENT_DEVICE_ID].orEmpty(),
        )
    }

    /**
     * Returns the current config, generating the device id on first use.
     */
    override suspend fun getConfig(): BridgeConfig {
        val preferences = dataStore.data.first()
        val storedDeviceId = preferences[KEY_CLIENT_DEVICE_ID]
        val deviceId = if (storedDeviceId.isNullOrBlank()) {
            getOrCreateClientDeviceId()
        } else {
            storedDeviceId
        }
        // The URL comes from the snapshot read above, taken before any device id was created.
        return BridgeConfig(
            backendBaseUrl = resolveBackendBaseUrl(preferences[KEY_BACKEND_BASE_URL], defaultApiBaseUrl),
            clientDeviceId = deviceId,
        )
    }

    /**
     * The URL is stored untrimmed and unvalidated; storing a blank value makes reads fall back to
     * the trimmed default.
     */
    override suspend fun updateBackendBaseUrl(url: String) {
        dataStore.edit { preferences ->
            preferences[KEY_BACKEND_BASE_URL] = url
        }
    }

    /**
     * Reads the existing client device id from on-device preferences, generating and persisting a new
     * one only if none exists.
     */
    override suspend fun getOrCreateClientDeviceId(): String {
        val existing = dataStore.data.first()[KEY_CLIENT_DEVICE_ID]
        if (!existing.isNullOrBlank()) {
            return existing
        }

        // The id is generated before the edit, so it is discarded when another writer stored one
        // first.
        val newDeviceId = UUID.randomUUID().toString()
        dataStore.edit { preferences ->
            // Guard against a concurrent write in the tiny window between the check and the edit.
            if (preferences[KEY_CLIENT_DEVICE_ID].isNullOrBlank()) {
                preferences[KEY_CLIENT_DEVICE_ID] = newDeviceId
            }
        }
        // Re-read to honor whichever writer won, so the generated id matches the persisted one.
        return dataStore.data.first()[KEY_CLIENT_DEVICE_ID] ?: newDeviceId
    }

    companion object {
        const val DEFAULT_BACKEND_BASE_URL = ""

        /**
         * These key names are the persisted storage keys; renaming either one loses existing
         * values.
         */
        val KEY_BACKEND_BASE_URL = stringPreferencesKey("backend_base_url")
        val KEY_CLIENT_DEVICE_ID = stringPreferencesKey("client_device_id")

        /**
         * Prefers a persisted backend base URL, falling back to the trimmed default when the stored
         * value is missing or blank.
         */
        fun resolveBackendBaseUrl(stored: String?, default: String): String =
            if (stored.isNullOrBlank()) default.trim() else stored
    }
}
