package com.ralrafen.healthassistant.sync

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import com.ralrafen.healthassistant.config.DataStoreBridgeConfigRepository
import com.ralrafen.healthassistant.healthconnect.HealthConnectOrigins
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectScalarReader
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.security.AndroidKeystoreSecretStore
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import com.ralrafen.healthassistant.stubs.ServerStandIn
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records go from the Health Connect stand-in through the coordinators to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadCoordinatorsTest {
    /**
     * Gives each test fresh directories, so the DataStore file and the secret store never carry
     * state from an earlier test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The same string is saved as the device token in setUp, so the coordinators' requests carry
     * the key this server was built with.
     */
    private val server = ServerStandIn(deviceKey = "ha_device_key")
    /**
     * Owns the DataStore's work on IO threads. The SupervisorJob keeps one failed child from
     * cancelling the rest, and close cancels the scope once the test is done.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    /**
     * A fixed clock means the coordinators measure their lookback window from the same instant the
     * test uses to place its records with ago().
     */
    private val clock = Clock.fixed(now, ZoneOffset.UTC)
    /**
     * A getter rather than a stored value, so HealthConnectStandIn.client is read again at each
     * use.
     */
    private val hc get() = HealthConnectStandIn.client
    private lateinit var config: DataStoreBridgeConfigRepository
    private lateinit var secrets: AndroidKeystoreSecretStore

    @Before
    fun setUp() = runBlocking {
        config = DataStoreBridgeConfigRepository(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "config.preferences_pb") },
        )
        config.updateBackendBaseUrl(server.url)
        secrets = AndroidKeystoreSecretStore(tmp.newFolder("secrets"))
        // The token is stored under ScalarSyncCoordinator.TOKEN_KEY. The event coordinator below
        // is given this same secret store.
        secrets.saveSecret(ScalarSyncCoordinator.TOKEN_KEY, "ha_device_key")
        // Grants the full requested set, which includes the optional streams such as body fat, so
        // those are read as well.
        HealthConnectStandIn.permissionController.grantPermissions(HealthConnectPermissions.REQUESTED_PERMISSIONS)
    }

    @After
    fun close() {
        server.close()
        scope.cancel()
    }

    /**
     * For example, ago(120) is two hours before now, and ago(110) is ten minutes after that.
     */
    private fun ago(minutes: Long) = now.minus(Duration.ofMinutes(minutes))

    private fun weight(kg: Double, at: Instant) = WeightRecord(at, null, Mass.kilograms(kg), Metadata.manualEntry())

    /**
     * The default gate is a new one that no other run holds. grantedPermissionsOf is read when
     * this function is called, which is after setUp has granted access.
     */
    private fun scalars(gate: SyncRunGate = SyncRunGate()) = ScalarSyncCoordinator(
        reader = HealthConnectScalarReader(hc),
        ingestionClient = BackendIngestionClient(),
        configRepository = config,
        secretStore = secrets,
        sharedRunMutex = gate,
        clock = clock,
        grantedPermissions = OptionalMeasurementStreams.grantedPermissionsOf(hc),
    )

    @Test
    fun scalarUploadSendsOtherAppsRecordsAndCountsThem() = runBlocking {
        // Inserted under the fake client's default package, so these three records count as
        // another app's data.
        hc.insertRecords(
            listOf(
                StepsRecord(ago(120), null, ago(110), null, 900, Metadata.manualEntry()),
                weight(70.5, ago(60)),
                // An optional measurement stream, read because its permission is granted.
                BodyFatRecord(ago(60), null, Percentage(21.0), Metadata.manualEntry()),
            ),
        )
        // Written as this app's own package and then switched back. The 71.0 kg weight is read but
        // skipped: four records are read, and steps, the 70.5 kg weight and body fat make up the
        // three mapped.
        hc.setPackageName(HealthConnectOrigins.OWN_PACKAGE)
        hc.insertRecords(listOf(weight(71.0, ago(30))))
        hc.setPackageName(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME)

        val summary = (scalars().uploadRecentScalars() as SyncOutcome.Success).summary

        assertEquals(4, summary.totalRecordsRead)
        assertEquals(3, summary.totalRecordsMapped)
        assertEquals(1, summary.totalRecordsSkipped)
        // All three mapped records go out in one batch, and the server reports each of them as
        // inserted.
        assertEquals(1, summary.totalBatchesDispatched)
        assertEquals(3, summary.totalBackendInserted)
        // Keys of server.records() are pairs whose first element is the record type name, so the
        // test compares types and not values.
        assertEquals(
            setOf("StepsRecord", "WeightRecord", "BodyFatRecord"),
            server.records().keys.map { it.first }.toSet(),
        )
    }

    @Test
    fun scalarUploadIsBusyWhileAnotherRunHoldsTheGate() = runBlocking {
        // The gate is taken before the coordinator is built. The run answers Busy, and the empty
        // batch list shows that no request reached the server.
        val gate = SyncRunGate().apply { tryAcquire() }
        assertEquals(SyncOutcome.Busy, scalars(gate).uploadRecentScalars())
        assertEquals(emptyList<Any>(), server.batches())
    }

    @Test
    fun eventUploadSendsSessionsAndCountsTheServersAnswers() = runBlocking {
        hc.insertRecords(
            listOf(
                SleepSessionRecord(
                    startTime = ago(600), startZoneOffset = null, endTime = ago(120), endZoneOffset = null,
                    metadata = Metadata.manualEntry(),
                ),
                ExerciseSessionRecord(
                    ago(90), null, ago(60), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                    exerciseRoute = null,
                ),
            ),
        )
        // Built without a grantedPermissions argument, unlike scalars(). It has its own fresh
        // gate, so it cannot be Busy here.
        val events = EventSyncCoordinator(
            reader = HealthConnectRecordReader(hc),
            ingestionClient = BackendIngestionClient(),
            configRepository = config,
            secretStore = secrets,
            sharedRunMutex = SyncRunGate(),
            clock = clock,
        )

        // The sleep runs from ten hours to two hours ago and the run from 90 to 60 minutes ago;
        // both are read and mapped.
        val first = (events.uploadRecentEvents() as SyncOutcome.Success).summary
        assertEquals(2, first.totalRecordsRead)
        assertEquals(2, first.totalRecordsMapped)
        assertEquals(2, first.totalBackendInserted)
        assertEquals(
            setOf("SleepSessionRecord", "ExerciseSessionRecord"),
            server.records().keys.map { it.first }.toSet(),
        )

        // Sending the same records again is answered as duplicates.
        val again = (events.uploadRecentEvents() as SyncOutcome.Success).summary
        // The second pass reads the same two sessions, and the server answers both as duplicates
        // instead of inserts.
        assertEquals(2, again.totalBackendDeduplicated)
        assertEquals(0, again.totalBackendInserted)
    }
}
