/*
 * Persists background-sync diagnostics in a Preferences DataStore and reads them back as a
 * BackgroundSyncObservabilityState, either as a continuous flow or as a one-shot snapshot. Each
 * write method runs a single DataStore edit, so its keys change together. recordAttempt,
 * recordSuccess and recordBusy each overwrite the last-attempt time and status, and a success also
 * clears the stored error and pause reason. Error text is redacted and length-capped by
 * sanitizeDiagnostic before storage, and summaries are flattened to one line by
 * formatCompactSummary. Missing keys read as disabled, status "IDLE", and null for every other
 * field.
 */
package com.ralrafen.healthassistant.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralrafen.healthassistant.sync.SyncSummary
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreSyncObservabilityRepository(
    private val dataStore: DataStore<Preferences>
) : SyncObservabilityRepository {

    /**
     * Emits a fresh state whenever the stored preferences change; a blank or unrecognised stored
     * pause reason maps to null instead of failing the flow.
     */
    override val stateFlow: Flow<BackgroundSyncObservabilityState> = dataStore.data.map { prefs ->
        BackgroundSyncObservabilityState(
            userEnabled = prefs[KEY_USER_ENABLED] ?: false,
            lastAttemptUtc = prefs[KEY_LAST_ATTEMPT_UTC],
            lastSuccessUtc = prefs[KEY_LAST_SUCCESS_UTC],
            lastStatus = prefs[KEY_LAST_STATUS] ?: "IDLE",
            lastError = prefs[KEY_LAST_ERROR],
            lastSummary = prefs[KEY_LAST_SUMMARY],
            pauseReason = parsePauseReason(prefs[KEY_PAUSE_REASON])
        )
    }

    /**
     * Takes only the current snapshot via first() and repeats stateFlow's mapping, so any change
     * to one mapping must be mirrored in the other.
     */
    override suspend fun getState(): BackgroundSyncObservabilityState {
        val prefs = dataStore.data.first()
        return BackgroundSyncObservabilityState(
            userEnabled = prefs[KEY_USER_ENABLED] ?: false,
            lastAttemptUtc = prefs[KEY_LAST_ATTEMPT_UTC],
            lastSuccessUtc = prefs[KEY_LAST_SUCCESS_UTC],
            lastStatus = prefs[KEY_LAST_STATUS] ?: "IDLE",
            lastError = prefs[KEY_LAST_ERROR],
            lastSummary = prefs[KEY_LAST_SUMMARY],
            pauseReason = parsePauseReason(prefs[KEY_PAUSE_REASON])
        )
    }

    override suspend fun setUserEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_USER_ENABLED] = enabled }
    }

    /**
     * bearerToken and idempotencyKeys are only handed to sanitizeDiagnostic for redaction; neither
     * is written to the store itself.
     */
    override suspend fun recordAttempt(
        status: String,
        pauseReason: BackgroundPauseReason?,
        summary: SyncSummary?,
        error: String?,
        attemptTime: Instant,
        bearerToken: String?,
        idempotencyKeys: List<String>
    ) {
        val attemptIso = attemptTime.toString()
        // Formatting and redaction run before edit, so the edit block only assigns prepared
        // values.
        val summaryIso = summary?.let { formatCompactSummary(it) }
        val sanitizedError = sanitizeDiagnostic(error, bearerToken, idempotencyKeys)
        dataStore.edit { prefs ->
            prefs[KEY_LAST_ATTEMPT_UTC] = attemptIso
            prefs[KEY_LAST_STATUS] = status
            // A null summary or pause reason keeps the previously stored value, but a null error
            // removes the old one, so an earlier error does not outlive a newer attempt.
            if (summaryIso != null) prefs[KEY_LAST_SUMMARY] = summaryIso
            if (sanitizedError != null) prefs[KEY_LAST_ERROR] = sanitizedError else prefs.remove(KEY_LAST_ERROR)
            if (pauseReason != null) prefs[KEY_PAUSE_REASON] = pauseReason.name
        }
    }

    override suspend fun recordSuccess(
        summary: SyncSummary,
        successTime: Instant
    ) {
        // The same instant is stored as both attempt time and success time, so right after a
        // success the two values read equal.
        val iso = successTime.toString()
        val compact = formatCompactSummary(summary)
        dataStore.edit { prefs ->
            prefs[KEY_LAST_ATTEMPT_UTC] = iso
            prefs[KEY_LAST_SUCCESS_UTC] = iso
            prefs[KEY_LAST_STATUS] = "SUCCESS"
            prefs[KEY_LAST_SUMMARY] = compact
            prefs.remove(KEY_LAST_ERROR)
            prefs.remove(KEY_PAUSE_REASON)
        }
    }

    /**
     * A busy skip changes only the attempt time, the status and the error, leaving the last
     * summary, success time and pause reason as they were.
     */
    override suspend fun recordBusy(attemptTime: Instant) {
        val iso = attemptTime.toString()
        dataStore.edit { prefs ->
            prefs[KEY_LAST_ATTEMPT_UTC] = iso
            prefs[KEY_LAST_STATUS] = "SKIPPED_BUSY"
            prefs.remove(KEY_LAST_ERROR)
        }
    }

    /**
     * Passing null has the same effect as clearPauseReason.
     */
    override suspend fun setPauseReason(reason: BackgroundPauseReason?) {
        dataStore.edit { prefs ->
            if (reason != null) prefs[KEY_PAUSE_REASON] = reason.name else prefs.remove(KEY_PAUSE_REASON)
        }
    }

    override suspend fun clearPauseReason() {
        dataStore.edit { prefs -> prefs.remove(KEY_PAUSE_REASON) }
    }

    companion object {
        val KEY_USER_ENABLED = booleanPreferencesKey("background_sync_user_enabled")
        val KEY_LAST_ATTEMPT_UTC = stringPreferencesKey("background_last_attempt_utc")
        val KEY_LAST_SUCCESS_UTC = stringPreferencesKey("background_last_success_utc")
        val KEY_LAST_STATUS = stringPreferencesKey("background_last_status")
        val KEY_LAST_ERROR = stringPreferencesKey("background_last_error")
        val KEY_LAST_SUMMARY = stringPreferencesKey("background_last_summary")
        val KEY_PAUSE_REASON = stringPreferencesKey("background_pause_reason")

        // Redacts bearer and change tokens from the error text and caps its length.
        fun sanitizeDiagnostic(
            rawError: String?,
            bearerToken: String? = null,
            knownTokens: List<String> = emptyList()
        ): String? {
            if (rawError == null) return null
            var sanitized: String = rawError
            // The exact token is replaced first, and then the regex catches any other bearer
            // header text. For example, "auth Bearer abc.def failed" becomes "auth Bearer
            // [REDACTED_BEARER_TOKEN] failed". The inserted marker starts with "[", which the
            // regex's character class cannot match, so it is not replaced again.
            if (bearerToken != null && bearerToken.isNotBlank()) {
                sanitized = sanitized.replace(bearerToken, "[REDACTED_BEARER_TOKEN]")
            }
            val bearerPattern = Regex("(?i)\\bBearer\\s+[A-Za-z0-9_\\.\\-]+")
            sanitized = bearerPattern.replace(sanitized, "Bearer [REDACTED_BEARER_TOKEN]")
            for (token in knownTokens) {
                // Blank keys are skipped, because replacing an empty string would insert the
                // marker between every character.
                if (token.isNotBlank()) {
                    sanitized = sanitized.replace(token, "[REDACTED_CHANGES_TOKEN]")
                }
            }
            // Truncation comes after redaction, so a cut cannot split a token and leave a fragment
            // that no longer matches.
            return sanitized.take(1024)
        }

        fun formatCompactSummary(summary: SyncSummary): String {
            val totalInserted = summary.totalBackendInserted
            val totalUpdated = summary.totalBackendUpdated
            val totalDeleted = summary.totalBackendDeleted
            val totalDeduplicated = summary.totalBackendDeduplicated
            val totalStaleIgnored = summary.totalBackendStaleIgnored
            val totalAlreadyAbsent = summary.totalBackendAlreadyAbsent
            val totalRejected = summary.totalBackendRejected
            val totalBatches = summary.totalBatchesDispatched
            // Failed metrics are joined with "+"; two entries A and B give ", read_failed=A+B",
            // and an empty list omits the suffix entirely.
            val failedPart = if (summary.failedMetrics.isEmpty()) "" else ", read_failed=${summary.failedMetrics.joinToString("+")}"
            return "batches=$totalBatches, inserted=$totalInserted, updated=$totalUpdated, deleted=$totalDeleted, deduplicated=$totalDeduplicated, stale_ignored=$totalStaleIgnored, already_absent=$totalAlreadyAbsent, rejected=$totalRejected, changes_observed=${summary.changesObserved}$failedPart"
        }

        internal fun parsePauseReason(raw: String?): BackgroundPauseReason? {
            // valueOf needs an exact constant name after trimming. Unknown names make it throw,
            // and that exception is turned into null here.
            if (raw.isNullOrBlank()) return null
            return try {
                BackgroundPauseReason.valueOf(raw.trim())
            } catch (e: Exception) {
                null
            }
        }
    }
}
