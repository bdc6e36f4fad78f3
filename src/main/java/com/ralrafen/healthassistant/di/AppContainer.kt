/*
 * Builds the app's dependencies lazily on first access and reuses each one for the container's
 * lifetime. All repositories share one DataStore, and the same secret store, Health Connect
 * manager and repositories feed both the background scheduler and the sync coordinators. Unlike
 * the properties, createIncrementalSyncCoordinator builds a new coordinator on every call, but
 * each one gets the shared run gate, repositories and ingestion client. Every member is open, so a
 * subclass can replace a dependency, and lazily built dependencies that read that member pick up
 * the override.
 */
package com.ralrafen.healthassistant.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.ralrafen.healthassistant.config.BridgeConfigRepository
import com.ralrafen.healthassistant.config.DataStoreBridgeConfigRepository
import com.ralrafen.healthassistant.config.DataStoreSyncHistoryRepository
import com.ralrafen.healthassistant.config.DataStoreSyncObservabilityRepository
import com.ralrafen.healthassistant.config.DataStoreSyncTokenRepository
import com.ralrafen.healthassistant.config.SyncHistoryRepository
import com.ralrafen.healthassistant.config.SyncObservabilityRepository
import com.ralrafen.healthassistant.config.SyncTokenRepository
import com.ralrafen.healthassistant.config.getDataStore
import com.ralrafen.healthassistant.healthconnect.HealthConnectChangesReader
import com.ralrafen.healthassistant.healthconnect.HealthConnectManager
import com.ralrafen.healthassistant.healthconnect.HealthConnectRecordReader
import com.ralrafen.healthassistant.network.BackendIngestionClient
import com.ralrafen.healthassistant.network.NetworkPolicy
import com.ralrafen.healthassistant.security.AndroidKeystoreSecretStore
import com.ralrafen.healthassistant.security.SecretStore
import com.ralrafen.healthassistant.sync.IncrementalSyncCoordinator
import com.ralrafen.healthassistant.sync.OptionalMeasurementStreams
import com.ralrafen.healthassistant.sync.SyncRunGate
import com.ralrafen.healthassistant.worker.BackgroundSyncScheduler
import java.time.Clock

/**
 * 앱 의존성을 지연 생성해 공유하는 수동 DI 컨테이너.
 */
public open class AppContainer(
    public val context: Context,
    public val networkPolicy: NetworkPolicy = NetworkPolicy.PRODUCTION,
    public val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Built from the application context, so the store does not hold on to whichever context was
     * passed to the constructor.
     */
    public open val dataStore: DataStore<Preferences> by lazy { context.applicationContext.getDataStore() }

    public open val configRepository: BridgeConfigRepository by lazy {
        DataStoreBridgeConfigRepository(
            dataStore = dataStore,
            defaultApiBaseUrl = "https://health-bridge.example",
        )
    }

    /**
     * Secrets are kept under the application's internal files directory.
     */
    public open val secretStore: SecretStore by lazy {
        AndroidKeystoreSecretStore(
            directory = context.applicationContext.filesDir,
        )
    }

    /**
     * Token, observability, history and config repositories all wrap this same dataStore instance,
     * so they read and write one shared preferences store.
     */
    public open val tokenRepository: SyncTokenRepository by lazy { DataStoreSyncTokenRepository(dataStore) }

    public open val observabilityRepository: SyncObservabilityRepository by lazy {
        DataStoreSyncObservabilityRepository(dataStore)
    }

    public open val syncHistoryRepository: SyncHistoryRepository by lazy { DataStoreSyncHistoryRepository(dataStore) }

    /**
     * Created once; its getClient result is checked again each time a coordinator is requested.
     */
    public open val healthConnectManager: HealthConnectManager by lazy { HealthConnectManager(context.applicationContext) }

    /**
     * Uses the constructor's networkPolicy, which defaults to PRODUCTION unless a caller passes
     * another policy.
     */
    public open val ingestionClient: BackendIngestionClient by lazy {
        BackendIngestionClient(networkPolicy = networkPolicy)
    }

    /**
     * 이 컨테이너에서 만든 동기화 실행이 함께 쓰는 단일 실행 게이트.
     */
    public open val sharedRunGate: SyncRunGate by lazy { SyncRunGate() }

    /**
     * The scheduler gets the same repository, secret store and manager instances the coordinators
     * use, so state either side persists is visible to the other. It is not given the ingestion
     * client or the run gate.
     */
    public open val backgroundSyncScheduler: BackgroundSyncScheduler by lazy {
        BackgroundSyncScheduler(
            context = context.applicationContext,
            observabilityRepository = observabilityRepository,
            tokenRepository = tokenRepository,
            configRepository = configRepository,
            secretStore = secretStore,
            healthConnectManager = healthConnectManager,
        )
    }

    /**
     * 증분 동기화 코디네이터를 만든다. Health Connect 클라이언트를 쓸 수 없으면 null.
     */
    public open fun createIncrementalSyncCoordinator(): IncrementalSyncCoordinator? {
        // When getClient returns null, nothing else is built and the caller receives null instead
        // of a coordinator.
        val healthConnectClient = healthConnectManager.getClient() ?: return null
        // The record and changes readers are new per call, but runGate is always sharedRunGate, so
        // coordinators created by this container share one gate.
        return IncrementalSyncCoordinator(
            recordReader = HealthConnectRecordReader(healthConnectClient),
            changesReader =
                HealthConnectChangesReader(
                    healthConnectClient,
                ),
            ingestionClient = ingestionClient,
            configRepository = configRepository,
            secretStore = secretStore,
            tokenRepository = tokenRepository,
            runGate = sharedRunGate,
            clock = clock,
            grantedPermissions = OptionalMeasurementStreams.grantedPermissionsOf(healthConnectClient),
        )
    }
}
