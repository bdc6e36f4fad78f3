package com.ralrafen.healthassistant.security

/**
 * Keeps small secrets (the backend device key) by name.
 */
interface SecretStore {
    /** Returns null when nothing is stored under [key]. */
    suspend fun getSecret(key: String): String?

    /** Replaces any value stored under [key]. */
    suspend fun saveSecret(key: String, value: String)

    /** Deleting a missing key does nothing. */
    suspend fun deleteSecret(key: String)
}
