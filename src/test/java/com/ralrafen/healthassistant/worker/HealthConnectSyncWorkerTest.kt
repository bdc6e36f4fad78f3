package com.ralrafen.healthassistant.worker

import androidx.datastore.preferences.core.edit
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import com.ralrafen.healthassistant.stubs.ServerStandIn
import com.ralrafen.healthassistant.sync.IncrementalSyncCoordinator
import com.ralrafen.healthassistant.sync.SyncOutcome
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectSyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<HealthAssistantApplication>()
    private val container = app.appContainer

    @Test
    fun backgroundRunSyncsTheChangesAndRecordsSuccess() = runBlocking {
        // The app's one DataStore outlives a test's application in this JVM.
        container.dataStore.edit { it.clear() }
        ServerStandIn("hap_worker_device_key").use { server ->
            container.configRepository.updateBackendBaseUrl(server.url)
            container.secretStore.saveSecret(IncrementalSyncCoordinator.TOKEN_KEY, server.deviceKey)
            HealthConnectStandIn.permissionController.grantPermissions(HealthConnectPermissions.CORE_PERMISSIONS + HealthConnectPermissions.BACKGROUND_READ_PERMISSION)
            container.observabilityRepository.setUserEnabled(true)
            // Background sync only runs on a checkpoint a foreground sync made.
            container.createIncrementalSyncCoordinator()!!.sync() as SyncOutcome.Success
            val start = Instant.now().minusSeconds(3600)
            val id = HealthConnectStandIn.client.insertRecords(
                listOf(StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, 42, Metadata.manualEntry())),
            ).recordIdsList.single()

            val worker = TestListenableWorkerBuilder<HealthConnectSyncWorker>(app).build()
            assertEquals(ListenableWorker.Result.success(), worker.doWork())

            assertEquals("SUCCESS", container.observabilityRepository.getState().lastStatus)
            assertTrue(("StepsRecord" to id) in server.records())
        }
    }
}
