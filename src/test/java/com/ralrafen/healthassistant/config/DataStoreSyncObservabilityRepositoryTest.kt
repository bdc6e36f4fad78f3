/*
 * Checks that DataStoreSyncObservabilityRepository keeps sync diagnostics in a real Preferences
 * DataStore file. It scrubs secrets out of a recorded error, and a later success clears the
 * failure fields and leaves a one-line summary. Each test gets a fresh file under its own
 * TemporaryFolder through the lazy repo. The IO scope that DataStore writes on is cancelled after
 * every test, so no writer outlives its folder.
 */
package com.ralrafen.healthassistant.config

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.ralrafen.healthassistant.sync.SyncSummary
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
class DataStoreSyncObservabilityRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * SupervisorJob keeps one failed DataStore child from cancelling the whole scope; close()
     * cancels it explicitly instead.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because tmp.root only exists once the TemporaryFolder rule has run before the test;
     * resolving the file path in a plain field initializer would run at construction, before that.
     */
    private val repo by lazy {
        DataStoreSyncObservabilityRepository(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "obs.preferences_pb") },
        )
    }

    @After fun close() = scope.cancel()

    @Test
    fun storedErrorsCarryNoKeysOrTokens() = runBlocking {
        // Three kinds of value are scrubbed: the bearer token passed in, any other Bearer value
        // after an Authorization header, and each listed idempotency key. The blank key in
        // idempotencyKeys must match nothing, as the expected text still has all its spaces.
        repo.recordAttempt(
            status = "RETRYABLE_FAILURE",
            pauseReason = BackgroundPauseReason.AUTH_FAILED,
            error = "401 for key ha_secret42 (Authorization: Bearer other.Token-9) at token CHG-777",
            attemptTime = Instant.parse("2025-03-01T10:00:00Z"),
            bearerToken = "ha_secret42",
            idempotencyKeys = listOf("CHG-777", " "),
        )
        val state = repo.getState()
        assertEquals(
            "401 for key [REDACTED_BEARER_TOKEN] (Authorization: Bearer [REDACTED_BEARER_TOKEN]) " +
                "at token [REDACTED_CHANGES_TOKEN]",
            state.lastError,
        )
        // The attempt time is stored as an ISO-8601 UTC string.
        assertEquals("2025-03-01T10:00:00Z", state.lastAttemptUtc)
        assertEquals(BackgroundPauseReason.AUTH_FAILED, state.pauseReason)
    }

    @Test
    fun successClearsTheErrorAndPauseAndKeepsACompactSummary() = runBlocking {
        // Leaves an error and a pause reason behind, so the success below has something to clear.
        repo.recordAttempt(status = "FAILED", pauseReason = BackgroundPauseReason.CONFIG_INVALID, error = "boom")
        repo.recordSuccess(
            SyncSummary(totalBatchesDispatched = 2, totalBackendInserted = 7, failedMetrics = listOf("steps", "sleep")),
            Instant.parse("2025-03-01T11:00:00Z"),
        )
        val state = repo.getState()
        assertNull(state.lastError)
        assertNull(state.pauseReason)
        assertEquals("SUCCESS", state.lastStatus)
        assertEquals("2025-03-01T11:00:00Z", state.lastSuccessUtc)
        // Every counter appears in a fixed order, with zero for those SyncSummary was not given,
        // and failed metrics are joined with '+'.
        assertEquals(
            "batches=2, inserted=7, updated=0, deleted=0, deduplicated=0, stale_ignored=0, " +
                "already_absent=0, rejected=0, changes_observed=0, read_failed=steps+sleep",
            state.lastSummary,
        )
    }
}
