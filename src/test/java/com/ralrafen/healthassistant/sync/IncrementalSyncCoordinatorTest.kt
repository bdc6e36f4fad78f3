/*
 * Runs sync end to end as the app wires it, with the coordinator from AppContainer working against
 * HealthConnectStandIn's client and a ServerStandIn. The tests cover a bootstrap followed by
 * incremental syncs driven by stored change tokens, and a resend after a failed upload. They also
 * cover an optional stream onboarded and dropped as its permission changes, the shared run gate,
 * and the cases ending in RECONCILIATION_REQUIRED or PermissionRevoked. Before each test, setUp
 * clears the container's DataStore, points it at the server and stores the device key.
 */
package com.ralrafen.healthassistant.sync

import androidx.datastore.preferences.core.edit
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.test.core.app.ApplicationProvider
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.config.SyncTokenSet
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import com.ralrafen.healthassistant.stubs.ServerStandIn
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sync now as the app joins it: AppContainer's coordinator, the Health Connect and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class IncrementalSyncCoordinatorTest {
    private val container = ApplicationProvider.getApplicationContext<HealthAssistantApplication>().appContainer
    /**
     * A getter, so each access reads the current HealthConnectStandIn.client instead of capturing
     * one at construction.
     */
    private val hc get() = HealthConnectStandIn.client
    private val server = ServerStandIn("hap_test_device_key")
    /**
     * Captured once per test, so all records are timed relative to the same instant.
     */
    private val now = Instant.now()

    @Before
    fun setUp() = runBlocking {
        // The app's one DataStore outlives a test's application in this JVM.
        container.dataStore.edit { it.clear() }
        container.configRepository.updateBackendBaseUrl(server.url)
        // The coordinator reads its bearer token under this key, so the server accepts its
        // batches.
        container.secretStore.saveSecret(IncrementalSyncCoordinator.TOKEN_KEY, server.deviceKey)
        // Only the core permissions are granted; tests grant or revoke others as they need.
        HealthConnectStandIn.permissionController.grantPermissions(HealthConnectPermissions.CORE_PERMISSIONS)
    }

    @After
    fun tearDown() = server.close()

    private fun steps(hoursAgo: Long, count: Long) =
        now.minus(Duration.ofHours(hoursAgo)).let { StepsRecord(it, ZoneOffset.UTC, it.plusSeconds(600), ZoneOffset.UTC, count, Metadata.manualEntry()) }

    private fun weight(kg: Double, metadata: Metadata = Metadata.manualEntry()) =
        WeightRecord(now.minus(Duration.ofHours(1)), ZoneOffset.UTC, Mass.kilograms(kg), metadata)

    /**
     * The !! assumes setUp's configuration is enough for the container to build a coordinator.
     */
    private fun sync() = runBlocking { container.createIncrementalSyncCoordinator()!!.sync() }

    private fun durableKeys() = runBlocking { container.tokenRepository.getCheckpointState().durableTokens!!.keys }

    private fun phase() = runBlocking { container.tokenRepository.getCheckpointState().phase }

    @Test
    fun firstSyncBootstrapsThenEachLaterSyncSendsWhatChangedSinceTheOneBefore() = runBlocking {
        // The ids come back in the same order as the inserted records.
        val (stepsId, weightId) = hc.insertRecords(listOf(steps(3, 100), weight(70.0))).recordIdsList

        val first = sync() as SyncOutcome.Success
        assertEquals(SyncPhase.INCREMENTAL_READY, phase())
        assertEquals(2, first.summary.totalBackendInserted)
        assertEquals(setOf("StepsRecord" to stepsId, "WeightRecord" to weightId), server.records().keys)
        val initialBatches = server.batches().size

        val addedId = hc.insertRecords(listOf(steps(2, 50))).recordIdsList.single()
        // Reusing the stored record's metadata keeps its id, so this is an update, not a new
        // record.
        hc.updateRecords(listOf(weight(71.0, hc.readRecords(ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records.single().metadata)))
        hc.deleteRecords(StepsRecord::class, listOf(stepsId), emptyList())

        val summary = (sync() as SyncOutcome.Success).summary
        // Three changes give one insert, one update and one delete, so each backend counter is 1.
        assertEquals(listOf(3, 1, 1, 1), listOf(summary.changesObserved, summary.totalBackendInserted, summary.totalBackendUpdated, summary.totalBackendDeleted))
        assertEquals(setOf("StepsRecord" to addedId, "WeightRecord" to weightId), server.records().keys)
        // Every batch after the bootstrap is sent with sync_type incremental.
        assertTrue(server.batches().drop(initialBatches).all { it["sync_type"]!!.jsonPrimitive.content == "incremental" })

        // A third sync sends what changed since the second, and then nothing is left to send.
        val laterId = hc.insertRecords(listOf(weight(72.0))).recordIdsList.single()
        hc.deleteRecords(StepsRecord::class, listOf(addedId), emptyList())
        val third = (sync() as SyncOutcome.Success).summary
        // Two changes: the new weight is inserted and the second steps record deleted.
        assertEquals(listOf(2, 1, 1), listOf(third.changesObserved, third.totalBackendInserted, third.totalBackendDeleted))
        assertEquals(setOf("WeightRecord" to weightId, "WeightRecord" to laterId), server.records().keys)
        // With nothing changed, the sync succeeds without sending a batch.
        assertEquals(0, (sync() as SyncOutcome.Success).summary.totalBatchesDispatched)
    }

    @Test
    fun failedUploadKeepsTheTokensSoTheChangesAreSentAgain() = runBlocking {
        sync() as SyncOutcome.Success
        val id = hc.insertRecords(listOf(steps(1, 10))).recordIdsList.single()
        // The upload fails, so the tokens are not advanced and the following sync resends the same
        // change.
        server.failNext(503)

        sync() as SyncOutcome.RetryableFailure
        sync() as SyncOutcome.Success
        assertTrue(("StepsRecord" to id) in server.records())
    }

    @Test
    fun grantedMeasurementStreamIsOnboardedThenDroppedWhenRevoked() = runBlocking {
        sync() as SyncOutcome.Success
        val bodyFat = HealthPermission.getReadPermission(BodyFatRecord::class)
        // Granting the read permission lets the next sync onboard the body-fat stream and send its
        // record.
        HealthConnectStandIn.permissionController.grantPermissions(setOf(bodyFat))
        val id = hc.insertRecords(
            listOf(BodyFatRecord(now.minus(Duration.ofHours(1)), ZoneOffset.UTC, Percentage(20.0), Metadata.manualEntry())),
        ).recordIdsList.single()

        sync() as SyncOutcome.Success
        assertTrue(("BodyFatRecord" to id) in server.records())
        assertTrue(durableKeys().contains(SyncTokenSet.KEY_BODY_FAT))

        // After revocation the stream's token is dropped, and the phase stays INCREMENTAL_READY
        // rather than requiring reconciliation.
        HealthConnectStandIn.permissionController.revokePermission(bodyFat)
        sync() as SyncOutcome.Success
        assertFalse(durableKeys().contains(SyncTokenSet.KEY_BODY_FAT))
        assertEquals(SyncPhase.INCREMENTAL_READY, phase())
    }

    @Test
    fun heldGateGivesBusy() {
        // With the gate held, sync returns the Busy object without writing state, so the phase is
        // still UNINITIALIZED.
        assertTrue(container.sharedRunGate.tryAcquire())
        assertSame(SyncOutcome.Busy, sync())
        assertEquals(SyncPhase.UNINITIALIZED, phase())
    }

    @Test
    fun expiredTokenRequiresReconciliation() = runBlocking {
        sync() as SyncOutcome.Success
        // An expired steps token cannot be read incrementally, so the coordinator requires
        // reconciliation.
        hc.expireToken(container.tokenRepository.getCheckpointState().durableTokens!![SyncTokenSet.KEY_STEPS]!!)

        val outcome = sync() as SyncOutcome.TerminalFailure
        assertTrue(outcome.error, "reconciliation" in outcome.error)
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())
    }

    @Test
    fun checkpointForAnotherServerRequiresReconciliation() = runBlocking {
        sync() as SyncOutcome.Success
        // The checkpoint was made for the previous backend URL, so syncing against a different one
        // is refused.
        container.configRepository.updateBackendBaseUrl("https://other.example")

        val outcome = sync() as SyncOutcome.TerminalFailure
        assertTrue(outcome.error, "reconciliation" in outcome.error)
        assertEquals(SyncPhase.RECONCILIATION_REQUIRED, phase())
    }

    @Test
    fun revokedPermissionGivesPermissionRevokedAndKeepsTheBootstrapPending() = runBlocking {
        hc.insertRecords(listOf(steps(3, 100)))
        HealthConnectStandIn.permissionController.revokePermission(HealthConnectPermissions.CORE_PERMISSIONS.first())
        // Health Connect refuses reads without the permission.
        hc.overrides.readRecords = stub<ReadRecordsResponse<*>>(emptyList()) { throw SecurityException("READ_STEPS not granted") }

        sync() as SyncOutcome.PermissionRevoked
        // The run stops after backfill started and sends nothing, so the bootstrap stays pending
        // for a later sync.
        assertEquals(SyncPhase.BOOTSTRAP_BACKFILL_STARTED, phase())
        assertTrue(server.records().isEmpty())
    }
}
