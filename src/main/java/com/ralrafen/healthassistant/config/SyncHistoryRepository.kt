/*
 * Reads and records the last successful foreground sync; the success time defaults to now.
 */
package com.ralrafen.healthassistant.config

import java.time.Instant

interface SyncHistoryRepository {
    suspend fun getForegroundRecord(): ForegroundSyncRecord
    suspend fun recordForegroundSuccess(recordsSent: Int, successTime: Instant = Instant.now())
}
