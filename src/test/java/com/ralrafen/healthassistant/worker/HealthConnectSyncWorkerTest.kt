package com.ralrafen.healthassistant.worker

import androidx.datastore.preferences.core.edit
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import com.ralrafen.healthassistant.stubs.ServerStandIn
import com.ralrafen.healthassistant.sync.IncrementalSyncCoordinator
import com.ralrafen.healthassistant.sync.SyncOutcome
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectSyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<HealthAssistantApplication>()
    private val container = app.appContainer
    /**
     * One hour back, so every record inserted here lies in the past.
     */
    private val start = Instant.now().minusSeconds(3600)

    /**
     * Gives the one id the fake client assigns, which is later looked up among the server's
     * records.
     */
    private fun insert(record: Record) = runBlocking { HealthConnectStandIn.client.insertRecords(listOf(record)).recordIdsList.single() }

    @Test
    fun switchedOnWorkerSendsEachPeriodWhatChangedSinceTheRunBefore() = runBlocking {
        // The app's one DataStore outlives a test's application in this JVM.
        container.dataStore.edit { it.clear() }
        // The test WorkManager must be set up before reconcile and WorkManager.getInstance are
        // called below.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ServerStandIn("hap_worker_device_key").use { server ->
            container.configRepository.updateBackendBaseUrl(server.url)
            container.secretStore.saveSecret(IncrementalSyncCoordinator.TOKEN_KEY, server.deviceKey)
            HealthConnectStandIn.permissionController.grantPermissions(HealthConnectPermissions.CORE_PERMISSIONS + HealthConnectPermissions.BACKGROUND_READ_PERMISSION)
            // Sync now twice: the bootstrap, then a change sent incrementally.
            container.createIncrementalSyncCoordinator()!!.sync() as SyncOutcome.Success
            // The second sync sends this steps record as an incremental change. The cast on each
            // sync fails the test unless sync returns Success.
            insert(StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, 42, Metadata.manualEntry()))
            container.createIncrementalSyncCoordinator()!!.sync() as SyncOutcome.Success

            // The switch's stored choice, reconciled as the app does: the periodic work is enqueued.
            container.observabilityRepository.setUserEnabled(true)
            container.backgroundSyncScheduler.reconcile()
            // Exactly one unique work entry is expected, and its id is what the driver releases
            // below.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackgroundSyncScheduler.UNIQUE_WORK_NAME).get().single().id
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

            var lastSuccess: String? = null
            // Two passes, so the second run must send only what changed since the first; each pass
            // expects inserted=1 and changes_observed=1.
            for (kg in listOf(80.9, 81.2)) {
                val id = insert(WeightRecord(start, ZoneOffset.UTC, Mass.kilograms(kg), Metadata.manualEntry()))
                // Meeting the constraints and the period delay lets the driver run the periodic
                // work once more.
                driver.setAllConstraintsMet(work)
                driver.setPeriodDelayMet(work)
                // Polls every 20 ms until lastSuccessUtc differs from the previous pass's value,
                // and fails after 30 seconds.
                val state = withTimeout(30_000) {
                    while (container.observabilityRepository.getState().lastSuccessUtc == lastSuccess) delay(20)
                    container.observabilityRepository.getState()
                }
                lastSuccess = state.lastSuccessUtc
                assertEquals("SUCCESS", state.lastStatus)
                // The summary doubles as the failure message. The comma after "inserted=1" keeps a
                // count such as 10 from matching.
                assertTrue(state.lastSummary!!, state.lastSummary!!.contains("inserted=1,") && state.lastSummary!!.contains("changes_observed=1"))
                // The server holds records by (record_type, record_id), so the new weight's id
                // must appear there as a WeightRecord.
                assertTrue(("WeightRecord" to id) in server.records())
            }
        }
    }
}
