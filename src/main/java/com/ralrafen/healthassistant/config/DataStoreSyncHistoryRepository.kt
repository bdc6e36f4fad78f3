/*
 * Stores the time and record count of the latest successful foreground sync in a Preferences
 * DataStore and reads them back as a ForegroundSyncRecord. Both values sit under the two companion
 * keys and are written together.
 */
package com.ralrafen.healthassistant.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.Instant
import kotlinx.coroutines.flow.first

class DataStoreSyncHistoryRepository(
    private val dataStore: DataStore<Preferences>
) : SyncHistoryRepository {

    override suspend fun getForegroundRecord(): ForegroundSyncRecord {
        // Takes one snapshot of the current preferences. A key that was never written comes back
        // as null, so a read before any success returns nulls.
        val prefs = dataStore.data.first()
        return ForegroundSyncRecord(
            lastSuccessUtc = prefs[KEY_FG_LAST_SUCCESS_UTC],
            lastRecordsSent = prefs[KEY_FG_LAST_RECORDS_SENT]
        )
    }

    override suspend fun recordForegroundSuccess(
        recordsSent: Int,
        successTime: Instant
    ) {
        // Both keys change in one atomic edit, so a reader never pairs a new time with an old
        // count.
        dataStore.edit { prefs ->
            prefs[KEY_FG_LAST_SUCCESS_UTC] = successTime.toString()
            prefs[KEY_FG_LAST_RECORDS_SENT] = recordsSent
        }
    }

    companion object {
        val KEY_FG_LAST_SUCCESS_UTC = stringPreferencesKey("foreground_last_success_utc")
        val KEY_FG_LAST_RECORDS_SENT = intPreferencesKey("foreground_last_records_sent")
    }
}
