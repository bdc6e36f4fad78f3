/*
 * Keeps the sync checkpoint in preference entries and rebuilds a validated SyncCheckpointState
 * from them. The checkpoint holds the phase, target backend URL, device id, bootstrap backfill end
 * and tokens stored per logical key. Writers move the phase forward:
 * persistPendingBootstrapTokens, then markBackfillStarted, then promoteToIncrementalReady.
 * Extension tokens are added as a pending token plus a backfill timestamp and later promoted to
 * durable. Every read goes through parseCheckpoint, which trusts the stored phase string only when
 * the entries around it are consistent; otherwise it reports RECONCILIATION_REQUIRED. Each writing
 * method makes all of its changes inside one dataStore.edit call.
 */
package com.ralrafen.healthassistant.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralrafen.healthassistant.transport.TransportTime
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed [SyncTokenRepository] implementation.
 *
 * Persists sync checkpoint state and opaque provider tokens in [DataStore] preferences.
 * Token values are stored opaquely and must never appear in logs, exceptions,
 * error messages, or telemetry.
 *
 * Resilient parsing: invalid or unknown data is silently ignored, defaulting to a safe
 * reconciliation-required state rather than crashing.
 *
 * @param dataStore The [DataStore] backing the sync preferences.
 */
class DataStoreSyncTokenRepository(
    private val dataStore: DataStore<Preferences>,
) : SyncTokenRepository {

    /**
     * Each change to the preferences emits a freshly parsed state; nothing is cached between
     * emissions.
     */
    override val checkpointFlow: Flow<SyncCheckpointState> =
        dataStore.data.map { prefs -> parseCheckpoint(prefs) }

    override suspend fun getCheckpointState(): SyncCheckpointState {
        // first() reads one snapshot of the current preferences instead of staying subscribed.
        val prefs = dataStore.data.first()
        return parseCheckpoint(prefs)
    }

    override suspend fun persistPendingBootstrapTokens(
        backendBaseUrl: String,
        clientDeviceId: String,
        tokens: SyncTokenSet,
    ) {
        // Only the core keys are checked; optional keys in the bundle are stored as given. The
        // check runs before the edit, so an incomplete bundle writes nothing.
        require(tokens.isComplete(SyncTokenSet.CORE_REQUIRED_KEYS)) {
            "All required core tokens must be non-blank"
        }
        dataStore.edit { prefs ->
            prefs[KEY_SYNC_PHASE] = SyncPhase.BOOTSTRAP_TOKENS_PERSISTED.name
            prefs[KEY_ORIGIN_SCOPE_VERSION] = ORIGIN_SCOPE_ALL_APPS
            // The URL is normalized both on write and again in parseCheckpoint, so "  x//  " is
            // stored and read back as "x".
            prefs[KEY_TARGET_BACKEND_BASE_URL] = normalizeUrl(backendBaseUrl)
            prefs[KEY_TARGET_CLIENT_DEVICE_ID] = clientDeviceId.trim()
            // Clear stale pending tokens from prior phases.
            // Remove any pending_token_* not in the new bundle.
            val stalePendingNames = prefs.asMap().keys
                .filter { it.name.startsWith(PENDING_TOKEN_PREFIX) }
                .map { it.name.removePrefix(PENDING_TOKEN_PREFIX) }
                .toSet()
            // Pending names still in the new bundle are overwritten by the loop below, so only
            // names missing from it need removing here.
            for (oldKey in stalePendingNames) {
                if (!tokens.containsKey(oldKey)) {
                    prefs.remove(pendingKeyFor(oldKey))
                }
            }
            // Write fresh pending tokens for all keys in the new bundle.
            for ((key, value) in tokens.asMap()) {
                prefs[pendingKeyFor(key)] = value
            }
            // A new bootstrap must not inherit an earlier run's end timestamp, so
            // BOOTSTRAP_BACKFILL_STARTED only holds after markBackfillStarted is called again.
            prefs.remove(KEY_BOOTSTRAP_BACKFILL_END_UTC)
        }
    }

    override suspend fun markBackfillStarted(backfillEnd: Instant) {
        // parseCheckpoint later requires this string to pass Instant.parse; otherwise
        // BOOTSTRAP_BACKFILL_STARTED reads back as RECONCILIATION_REQUIRED.
        val backfillEndUtc = TransportTime.formatUtc(backfillEnd)
        dataStore.edit { prefs ->
            prefs[KEY_SYNC_PHASE] = SyncPhase.BOOTSTRAP_BACKFILL_STARTED.name
            prefs[KEY_BOOTSTRAP_BACKFILL_END_UTC] = backfillEndUtc
        }
    }

    override suspend fun promoteToIncrementalReady(durableTokens: SyncTokenSet) {
        // The check runs before the edit, so a failed check leaves the bootstrap state untouched.
        require(durableTokens.isComplete(SyncTokenSet.CORE_REQUIRED_KEYS)) {
            "All required durable tokens must be non-blank"
        }
        dataStore.edit { prefs ->
            prefs[KEY_SYNC_PHASE] = SyncPhase.INCREMENTAL_READY.name
            // Store the durable tokens.
            for ((key, value) in durableTokens.asMap()) {
                // Durable entries are overwritten key by key, not cleared first, so durable keys
                // from an earlier promotion that are missing from this set stay stored.
                prefs[durableKeyFor(key)] = value
            }
            // Clear all pending tokens after promotion.
            val pendingKeysToClear = prefs.asMap().keys
                .filter { it.name.startsWith(PENDING_TOKEN_PREFIX) }
            // This also removes pending extension tokens, each with its extension_backfill_end_utc_
            // entry: either one left alone would count as incomplete extension state.
            for (k in pendingKeysToClear) {
                prefs.remove(k)
                // For a core key this targets a backfill entry that usually does not exist;
                // removing an absent key from MutablePreferences does nothing.
                prefs.remove(extensionBackfillKeyFor(k.name.removePrefix(PENDING_TOKEN_PREFIX)))
            }
            // Clear the bootstrap backfill timestamp.
            prefs.remove(KEY_BOOTSTRAP_BACKFILL_END_UTC)
        }
    }

    /**
     * Only the phase changes, so the parser still returns the stored tokens, URL and device id
     * alongside RECONCILIATION_REQUIRED.
     */
    override suspend fun markReconciliationRequired() {
        dataStore.edit { prefs ->
            prefs[KEY_SYNC_PHASE] = SyncPhase.RECONCILIATION_REQUIRED.name
        }
    }

    override suspend fun getOriginScopeVersion(): Int {
        val prefs = dataStore.data.first()
        // Defaults to 1 when unset. clearCheckpoint leaves this key in place, and parseCheckpoint
        // does not count it as evidence of existing state.
        return prefs[KEY_ORIGIN_SCOPE_VERSION] ?: 1
    }

    /**
     * Writes only the scope version; the phase and tokens are left unchanged.
     */
    override suspend fun setOriginScopeVersion(version: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_ORIGIN_SCOPE_VERSION] = version
        }
    }

    /**
     * Removes every key that parseCheckpoint counts as known evidence, so afterwards the parser
     * returns UNINITIALIZED with all fields null.
     */
    override suspend fun clearCheckpoint() {
        dataStore.edit { prefs ->
            prefs.remove(KEY_SYNC_PHASE)
            prefs.remove(KEY_TARGET_BACKEND_BASE_URL)
            prefs.remove(KEY_TARGET_CLIENT_DEVICE_ID)
            prefs.remove(KEY_BOOTSTRAP_BACKFILL_END_UTC)
            // Clear all token and extension keys.
            val tokenKeys = prefs.asMap().keys.filter {
                // filter builds a separate list, so the removals below do not change the
                // collection being iterated.
                it.name.startsWith(PENDING_TOKEN_PREFIX) || it.name.startsWith(DURABLE_TOKEN_PREFIX)
                    || it.name.startsWith(EXTENSION_BACKFILL_PREFIX)
            }
            for (k in tokenKeys) {
                prefs.remove(k)
            }
        }
    }

    /**
     * The token and its backfill timestamp are written in the same edit because the parser treats
     * an extension with only one of the two as incomplete. The phase is not changed.
     */
    override suspend fun persistPendingExtensionToken(logicalKey: String, token: String, backfillEnd: Instant) {
        require(logicalKey.isNotBlank()) { "Extension logicalKey must not be blank" }
        require(token.isNotBlank()) { "Extension token value must not be blank" }
        val backfillEndUtc = TransportTime.formatUtc(backfillEnd)
        dataStore.edit { prefs ->
            prefs[pendingKeyFor(logicalKey)] = token
            prefs[extensionBackfillKeyFor(logicalKey)] = backfillEndUtc
        }
    }

    override suspend fun getExtensionBackfillEndUtc(logicalKey: String): String? {
        require(logicalKey.isNotBlank()) { "Extension logicalKey must not be blank" }
        val prefs = dataStore.data.first()
        // Returns the stored string as is; the Instant check happens only in parseCheckpoint.
        return prefs[extensionBackfillKeyFor(logicalKey)]
    }

    override suspend fun getPendingExtensionToken(logicalKey: String): String? {
        require(logicalKey.isNotBlank()) { "Extension logicalKey must not be blank" }
        val prefs = dataStore.data.first()
        // This reads the same pending_token_ slot that bootstrap uses for core keys.
        return prefs[pendingKeyFor(logicalKey)]
    }

    /**
     * The durable write and both pending removals happen in one edit, so the promoted extension
     * never passes through a half-state that would block INCREMENTAL_READY.
     */
    override suspend fun promoteExtensionToken(logicalKey: String, token: String) {
        require(logicalKey.isNotBlank()) { "Extension logicalKey must not be blank" }
        require(token.isNotBlank()) { "Extension token value must not be blank" }
        dataStore.edit { prefs ->
            prefs[durableKeyFor(logicalKey)] = token
            prefs.remove(pendingKeyFor(logicalKey))
            prefs.remove(extensionBackfillKeyFor(logicalKey))
        }
    }

    override suspend fun dropOptionalToken(logicalKey: String) {
        require(logicalKey.isNotBlank()) { "Optional logicalKey must not be blank" }
        // Removing a core token would leave the durable set incomplete, and INCREMENTAL_READY
        // would then read back as RECONCILIATION_REQUIRED.
        require(logicalKey !in SyncTokenSet.CORE_REQUIRED_KEYS) {
            "Core token '$logicalKey' cannot be dropped"
        }
        dataStore.edit { prefs ->
            prefs.remove(durableKeyFor(logicalKey))
            prefs.remove(pendingKeyFor(logicalKey))
            prefs.remove(extensionBackfillKeyFor(logicalKey))
        }
    }

    companion object {
        /**
         * These names are what is persisted on disk; renaming one leaves existing entries under
         * the old name unread.
         */
        val KEY_SYNC_PHASE: Preferences.Key<String> = stringPreferencesKey("sync_phase")
        val KEY_TARGET_BACKEND_BASE_URL: Preferences.Key<String> = stringPreferencesKey("sync_target_backend_base_url")
        val KEY_TARGET_CLIENT_DEVICE_ID: Preferences.Key<String> = stringPreferencesKey("sync_target_client_device_id")
        val KEY_BOOTSTRAP_BACKFILL_END_UTC: Preferences.Key<String> = stringPreferencesKey("bootstrap_backfill_end_utc")
        val KEY_ORIGIN_SCOPE_VERSION: Preferences.Key<Int> = intPreferencesKey("sync_origin_scope_version")

        // Pending tokens (pre-promotion).
        // Core keys.
        val KEY_PENDING_STEPS: Preferences.Key<String> = stringPreferencesKey("pending_token_steps")
        /**
         * Preferences keys compare by name, so pendingKeyFor("heart_rate") equals this constant.
         */
        val KEY_PENDING_HR: Preferences.Key<String> = stringPreferencesKey("pending_token_heart_rate")
        val KEY_PENDING_SPO2: Preferences.Key<String> = stringPreferencesKey("pending_token_oxygen_saturation")
        val KEY_PENDING_SLEEP: Preferences.Key<String> = stringPreferencesKey("pending_token_sleep")
        val KEY_PENDING_EXERCISE: Preferences.Key<String> = stringPreferencesKey("pending_token_exercise")

        // Durable tokens (post-promotion).
        val KEY_DURABLE_STEPS: Preferences.Key<String> = stringPreferencesKey("durable_token_steps")
        /**
         * Same relationship as the pending constants: durableKeyFor("heart_rate") equals this key.
         */
        val KEY_DURABLE_HR: Preferences.Key<String> = stringPreferencesKey("durable_token_heart_rate")
        val KEY_DURABLE_SPO2: Preferences.Key<String> = stringPreferencesKey("durable_token_oxygen_saturation")
        val KEY_DURABLE_SLEEP: Preferences.Key<String> = stringPreferencesKey("durable_token_sleep")
        val KEY_DURABLE_EXERCISE: Preferences.Key<String> = stringPreferencesKey("durable_token_exercise")

        /**
         * Key prefixes for dynamic token storage.
         */
        const val PENDING_TOKEN_PREFIX = "pending_token_"
        /**
         * None of the three prefixes starts with another, so the parser sorts each stored key into
         * at most one category.
         */
        const val DURABLE_TOKEN_PREFIX = "durable_token_"
        const val EXTENSION_BACKFILL_PREFIX = "extension_backfill_end_utc_"

        /**
         * trimEnd removes every trailing slash, not just one, after surrounding whitespace is
         * trimmed.
         */
        fun normalizeUrl(url: String): String = url.trim().trimEnd('/')

        /**
         * The logical key is appended without escaping, so any string becomes part of the stored
         * name.
         */
        fun pendingKeyFor(logicalKey: String): Preferences.Key<String> =
            stringPreferencesKey(PENDING_TOKEN_PREFIX + logicalKey)

        fun durableKeyFor(logicalKey: String): Preferences.Key<String> =
            stringPreferencesKey(DURABLE_TOKEN_PREFIX + logicalKey)

        fun extensionBackfillKeyFor(logicalKey: String): Preferences.Key<String> =
            stringPreferencesKey(EXTENSION_BACKFILL_PREFIX + logicalKey)

        /**
         * Resilient checkpoint parser.
         *
         * Critical: distinguish "fresh install" (no known-key evidence) from "corrupted/partial state"
         * (some key exists but state is invalid). Fresh install returns UNINITIALIZED with all fields null.
         * Invalid state returns RECONCILIATION_REQUIRED.
         *
         * Token values are never included in error messages or logs.
         */
        fun parseCheckpoint(prefs: Preferences): SyncCheckpointState {
            // Check whether we have any known keys at all.
            val allKeys = prefs.asMap().keys
            // A URL or device id stored alone counts as evidence, so such a store parses as
            // RECONCILIATION_REQUIRED rather than UNINITIALIZED.
            val hasAnyKnownKey = allKeys.any { key ->
                key == KEY_SYNC_PHASE ||
                key == KEY_TARGET_BACKEND_BASE_URL ||
                key == KEY_TARGET_CLIENT_DEVICE_ID ||
                key == KEY_BOOTSTRAP_BACKFILL_END_UTC ||
                key.name.startsWith(PENDING_TOKEN_PREFIX) ||
                key.name.startsWith(DURABLE_TOKEN_PREFIX) ||
                key.name.startsWith(EXTENSION_BACKFILL_PREFIX)
            }

            // Normalized on read too, so the returned URL never has surrounding whitespace or
            // trailing slashes, whatever was stored.
            val backendBaseUrl = prefs[KEY_TARGET_BACKEND_BASE_URL]
                ?.let { normalizeUrl(it) }
            val clientDeviceId = prefs[KEY_TARGET_CLIENT_DEVICE_ID]
                ?.trim()
            // Returned without validation; only the BOOTSTRAP_BACKFILL_STARTED branch checks that
            // it parses.
            val backfillEndUtc = prefs[KEY_BOOTSTRAP_BACKFILL_END_UTC]

            // Any blank or non-string token invalidates the whole pending or durable set.
            var hasInvalidPendingVal = false
            var hasInvalidDurableVal = false

            // Extension tokens (dynamic keys) -- parse generically.
            var hasMalformedExtension = false
            var hasMalformedOptionalPending = false
            val pendingTokenMap = mutableMapOf<String, String>()
            val durableTokenMap = mutableMapOf<String, String>()
            val extensionBackfillMap = mutableMapOf<String, String>()

            val knownCoreKeys = SyncTokenSet.CORE_REQUIRED_KEYS
            // Track optional logical keys that have pending token entries (for completeness validation)
            val pendingLogicalKeys = mutableSetOf<String>()
            // A single pass sorts every stored entry into pending, durable or extension-backfill
            // maps; keys with other names are ignored.
            for ((key, value) in prefs.asMap()) {
                val keyName = key.name
                when {
                    keyName.startsWith(PENDING_TOKEN_PREFIX) -> {
                        val lk = keyName.removePrefix(PENDING_TOKEN_PREFIX)
                        // A key named exactly "pending_token_" yields a blank logical key and is
                        // treated as invalid, not as optional.
                        val isOptional = lk.isNotBlank() && lk !in knownCoreKeys
                        if (isOptional) pendingLogicalKeys.add(lk)
                        // Values from asMap are untyped, so an entry under a token name holding a
                        // non-string, such as an Int, fails here.
                        if (lk.isBlank() || value !is String || value.isBlank()) {
                            hasInvalidPendingVal = true
                            // A bad optional pending value voids the whole pending set and also
                            // sets the flag that blocks INCREMENTAL_READY.
                            if (isOptional) hasMalformedOptionalPending = true
                        } else {
                            pendingTokenMap[lk] = value
                        }
                    }
                    keyName.startsWith(DURABLE_TOKEN_PREFIX) -> {
                        val lk = keyName.removePrefix(DURABLE_TOKEN_PREFIX)
                        // A bad durable value only voids durableTokens; no separate optional flag
                        // is tracked for durable entries.
                        if (lk.isBlank() || value !is String || value.isBlank()) {
                            hasInvalidDurableVal = true
                        } else {
                            durableTokenMap[lk] = value
                        }
                    }
                    keyName.startsWith(EXTENSION_BACKFILL_PREFIX) -> {
                        val lk = keyName.removePrefix(EXTENSION_BACKFILL_PREFIX)
                        if (lk.isBlank()) {
                            hasMalformedExtension = true
                        } else {
                            if (value !is String || value.isBlank()) {
                                hasMalformedExtension = true
                            } else {
                                // Validate it's parseable as an Instant.
                                try {
                                    // The parsed Instant is discarded; only the original string is
                                    // kept in the map.
                                    Instant.parse(value)
                                    extensionBackfillMap[lk] = value
                                } catch (_: Exception) {
                                    hasMalformedExtension = true
                                }
                            }
                        }
                    }
                }
            }

            // Build token sets.
            val pendingTokens = if (!hasInvalidPendingVal) {
                try {
                    // takeIf turns a set missing any core key into null. For example, pending
                    // entries for steps alone give null, and BOOTSTRAP_TOKENS_PERSISTED then reads
                    // as RECONCILIATION_REQUIRED.
                    SyncTokenSet.from(pendingTokenMap).takeIf { it.isComplete(SyncTokenSet.CORE_REQUIRED_KEYS) }
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }

            val durableTokens = if (!hasInvalidDurableVal) {
                try {
                    // Exceptions from SyncTokenSet.from are caught and treated like an incomplete
                    // set.
                    SyncTokenSet.from(durableTokenMap).takeIf { it.isComplete(SyncTokenSet.CORE_REQUIRED_KEYS) }
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }

            val phaseStr = prefs[KEY_SYNC_PHASE]

            // Fresh install: no known keys at all -- safe default.
            if (!hasAnyKnownKey) {
                // Checked only after parsing; for an empty store the loops above do nothing, so
                // the order has no effect.
                return SyncCheckpointState(
                    phase = SyncPhase.UNINITIALIZED,
                    targetBackendBaseUrl = null,
                    targetClientDeviceId = null,
                    bootstrapBackfillEndUtc = null,
                    pendingTokens = null,
                    durableTokens = null,
                )
            }

            // Malformed or incomplete extension state blocks INCREMENTAL_READY.
            var hasInvalidState = hasMalformedExtension || hasMalformedOptionalPending
            // Check for incomplete extension state: backfill timestamp without a token or vice versa.
            val allExtLogicalKeys = (pendingLogicalKeys + extensionBackfillMap.keys)
            // For an optional key x, a pending token without extension_backfill_end_utc_x, or a
            // timestamp without a token, makes the state invalid. A single mismatch is enough, so
            // the loop stops at the first one.
            for (lk in allExtLogicalKeys) {
                val hasToken = pendingTokenMap.containsKey(lk)
                val hasBackfill = extensionBackfillMap.containsKey(lk)
                if (!hasToken || !hasBackfill) {
                    hasInvalidState = true
                    break
                }
            }

            // Map persisted phase string to SyncPhase deterministically.
            val phase = when (phaseStr) {
                "RECONCILIATION_REQUIRED" -> SyncPhase.RECONCILIATION_REQUIRED
                "INCREMENTAL_READY" -> {
                    // hasInvalidState is consulted only here; the bootstrap branches ignore
                    // extension state.
                    if (durableTokens != null && !hasInvalidState) {
                        SyncPhase.INCREMENTAL_READY
                    } else {
                        SyncPhase.RECONCILIATION_REQUIRED
                    }
                }
                "BOOTSTRAP_TOKENS_PERSISTED" -> {
                    if (pendingTokens == null) {
                        SyncPhase.RECONCILIATION_REQUIRED
                    } else {
                        SyncPhase.BOOTSTRAP_TOKENS_PERSISTED
                    }
                }
                "BOOTSTRAP_BACKFILL_STARTED" -> {
                    // A blank or missing value short-circuits before Instant.parse, so only
                    // non-blank strings are parsed.
                    val hasValidBackfillEnd = !backfillEndUtc.isNullOrBlank() &&
                        try { Instant.parse(backfillEndUtc); true } catch (_: Exception) { false }
                    if (pendingTokens != null && hasValidBackfillEnd) {
                        SyncPhase.BOOTSTRAP_BACKFILL_STARTED
                    } else {
                        SyncPhase.RECONCILIATION_REQUIRED
                    }
                }
                else -> SyncPhase.RECONCILIATION_REQUIRED // Unknown/missing phase with data.
            }

            // Tokens, URL and device id are returned even when the phase was downgraded, so a
            // RECONCILIATION_REQUIRED result may still carry them.
            return SyncCheckpointState(
                phase = phase,
                targetBackendBaseUrl = backendBaseUrl,
                targetClientDeviceId = clientDeviceId,
                bootstrapBackfillEndUtc = backfillEndUtc,
                pendingTokens = pendingTokens,
                durableTokens = durableTokens,
            )
        }
    }
}
