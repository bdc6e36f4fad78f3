/*
 * Exercises the checkpoint state machine kept by DataStoreSyncTokenRepository. The first test
 * walks bootstrap from UNINITIALIZED through persisted pending tokens and backfill start to
 * INCREMENTAL_READY. The second shows damaged stored state reading back as
 * RECONCILIATION_REQUIRED. The raw DataStore is held beside the repository so tests can edit its
 * keys directly and bypass the repository's own writes. Each check then re-reads
 * getCheckpointState, which works out the phase from whatever keys are present at that moment.
 */
package com.ralrafen.healthassistant.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the app: coroutines probe android.os.Build, which a plain JVM cannot load.
@RunWith(RobolectricTestRunner::class)
class DataStoreSyncTokenRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * DataStore allows only one active instance per file in a process, so the repository and the
     * direct edits below must share this one.
     */
    private val dataStore: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "sync.preferences_pb") }
    }
    private val repo by lazy { DataStoreSyncTokenRepository(dataStore) }
    /**
     * Core token set; the first argument is the steps token, as the KEY_STEPS lookup further down
     * relies on.
     */
    private val core = SyncTokenSet.ofCore("s1", "h1", "o1", "sl1", "e1")

    @After fun close() = scope.cancel()

    /**
     * Re-reads the stored state on every call, so each assertion sees the phase as derived after
     * the latest edit.
     */
    private suspend fun phase() = repo.getCheckpointState().phase

    @Test
    fun bootstrapWalksThePhasesToIncrementalReady() = runBlocking {
        assertEquals(SyncPhase.UNINITIALIZED, phase())

        // The padded URL and device id check normalization: both are trimmed, and the URL also
        // loses its trailing slashes.
        repo.persistPendingBootstrapTokens(" https://example.org/api// ", " device-1 ", core)
        val pending = repo.getCheckpointState()
        assertEquals(SyncPhase.BOOTSTRAP_TOKENS_PERSISTED, pending.phase)
        assertEquals("https://example.org/api", pending.targetBackendBaseUrl)
        assertEquals("device-1", pending.targetClientDeviceId)
        assertEquals(core, pending.pendingTokens)

        repo.markBackfillStarted(Instant.parse("2025-03-01T00:00:00Z"))
        assertEquals(SyncPhase.BOOTSTRAP_BACKFILL_STARTED, phase())
        // An extension onboarding still pending is dropped whole by the promotion.
        repo.persistPendingExtensionToken(SyncTokenSet.KEY_WEIGHT, "w1", Instant.parse("2025-03-01T00:00:00Z"))

        // Promotion replaces the durable tokens with this set and clears the pending ones. It also
        // discards the weight onboarding persisted above, so that stream's backfill end reads back
        // as null.
        repo.promoteToIncrementalReady(SyncTokenSet.ofCore("s2", "h2", "o2", "sl2", "e2"))
        val ready = repo.getCheckpointState()
        assertEquals(SyncPhase.INCREMENTAL_READY, ready.phase)
        assertNull(ready.pendingTokens)
        assertEquals("s2", ready.durableTokens?.get(SyncTokenSet.KEY_STEPS))
        assertNull(repo.getExtensionBackfillEndUtc(SyncTokenSet.KEY_WEIGHT))
    }

    @Test
    fun damagedStateDowngradesToReconciliationRequired() = runBlocking {
        repo.persistPendingBootstrapTokens("https://example.org", "device-1", core)
        repo.promoteToIncrementalReady(core)

        // An extension token with no backfill end blocks INCREMENTAL_READY.
        dataStore.edit { it[DataStoreSyncTokenRepository.pendingKeyFor("body_fat")] = "bf1" }
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())
        // Dropping that token restores INCREMENTAL_READY, which shows the downgrade is computed on
        // read and not stored.
        repo.dropOptionalToken("body_fat")
        assertEquals(SyncPhase.INCREMENTAL_READY, phase())

        // A lost core durable token.
        dataStore.edit { it.remove(DataStoreSyncTokenRepository.KEY_DURABLE_SLEEP) }
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())

        // A backfill phase whose end time does not parse.
        repo.persistPendingBootstrapTokens("https://example.org", "device-1", core)
        repo.markBackfillStarted(Instant.parse("2025-03-01T00:00:00Z"))
        // Not an ISO-8601 instant, so parsing the backfill end fails.
        dataStore.edit { it[DataStoreSyncTokenRepository.KEY_BOOTSTRAP_BACKFILL_END_UTC] = "yesterday" }
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())

        // A phase name this version does not know.
        dataStore.edit { it[DataStoreSyncTokenRepository.KEY_SYNC_PHASE] = "SOMETHING_NEW" }
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())
    }
}
