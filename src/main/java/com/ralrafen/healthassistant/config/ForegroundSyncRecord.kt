/*
 * Holds the last foreground sync time as text and the records sent.
 */
package com.ralrafen.healthassistant.config

data class ForegroundSyncRecord(
    val lastSuccessUtc: String? = null,
    val lastRecordsSent: Int? = null
)
