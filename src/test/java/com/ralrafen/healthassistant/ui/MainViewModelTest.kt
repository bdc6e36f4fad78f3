/*
 * Tests MainViewModel directly against the application's container, polling its uiState while
 * running the main looper, because DataStore and keystore work finish off that looper. The store
 * is cleared before each test, and the shared view model is built lazily on first use, so its
 * first load sees the empty store. The tests cover URL checks and normalization, the device key's
 * check, save and removal, a coordinator that fails to build, and the choice of start screen from
 * the loaded state.
 */
package com.ralrafen.healthassistant.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.stubs.HealthConnectStandIn
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val container = ApplicationProvider.getApplicationContext<HealthAssistantApplication>().appContainer
    /**
     * Lazy, so the model is created inside a test, after clearStore has run, and not when the
     * class is instantiated.
     */
    private val viewModel by lazy {
        MainViewModel(
            container.healthConnectManager,
            container.configRepository,
            container.secretStore,
            tokenRepository = container.tokenRepository,
            observabilityRepository = container.observabilityRepository,
        )
    }

    /** The app's one DataStore outlives a test's application in this JVM: start each test empty. */
    @Before
    fun clearStore() = runBlocking<Unit> { container.dataStore.edit { it.clear() } }

    /** Runs the main looper until the state meets [condition]; DataStore and keystore work runs off it. */
    private fun awaitState(model: MainViewModel = viewModel, condition: (MainUiState) -> Boolean): MainUiState {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, which is about five
        // seconds plus idle time. It returns the first state that matches.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            model.uiState.value.takeIf(condition)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("state never matched: ${model.uiState.value}")
    }

    @Test
    fun saveUrlRejectsHttpAndStoresNormalizedHttps() = runBlocking {
        // Waiting for the first load keeps it from landing after a save and overwriting that
        // save's state.
        awaitState { it.isLoaded }
        viewModel.saveBackendUrl("http://health.example")
        awaitState { it.urlError == UrlError.INSECURE_HTTP }
        viewModel.saveBackendUrl("not a url")
        awaitState { it.urlError == UrlError.INVALID }
        // Nothing rejected is stored.
        assertFalse(container.configRepository.getConfig().backendBaseUrl.startsWith("http://"))

        viewModel.saveBackendUrl("  https://health.example//site/ ")
        val state = awaitState { it.notice == Notice.URL_SAVED }
        assertNull(state.urlError)
        assertEquals("https://health.example/site", state.backendUrl)
        assertEquals("https://health.example/site", container.configRepository.getConfig().backendBaseUrl)
    }

    @Test
    fun saveKeyChecksStoresAndBlankDeletes() = runBlocking {
        awaitState { it.isLoaded }
        // The malformed key is refused on the spot: the false return and keyError are already set
        // before any looper run.
        assertFalse(viewModel.saveDeviceKey("had_short"))
        assertEquals(DeviceKeyError.MALFORMED, viewModel.uiState.value.keyError)
        assertNull(container.secretStore.getSecret(MainViewModel.TOKEN_KEY))

        // Written behind the view model's back, this address shows once the save's own reload has
        // landed; a removal before that could be undone by it.
        container.configRepository.updateBackendBaseUrl("https://reloaded.example")
        // The leading space and trailing newline are trimmed before the key is stored.
        assertTrue(viewModel.saveDeviceKey(" had_0123456789abcdef\n"))
        // The reloaded address appearing is what proves that the save's reload has finished, so
        // the removal below cannot be undone by it.
        awaitState { it.notice == Notice.KEY_SAVED && it.hasTokenConfigured && it.keyError == null && it.backendUrl == "https://reloaded.example" }
        assertEquals("had_0123456789abcdef", container.secretStore.getSecret(MainViewModel.TOKEN_KEY))

        viewModel.removeDeviceKey()
        awaitState { it.notice == Notice.KEY_REMOVED && !it.hasTokenConfigured }
        assertNull(container.secretStore.getSecret(MainViewModel.TOKEN_KEY))
    }

    @Test
    fun aSyncWhoseCoordinatorFailsToBuildLeavesTheNextOneFree() {
        var builds = 0
        // The provider counts each build attempt and then throws.
        val failing = MainViewModel(
            container.healthConnectManager,
            container.configRepository,
            container.secretStore,
            incrementalCoordinatorProvider = { builds++; throw IllegalStateException("Health Connect went away") },
            tokenRepository = container.tokenRepository,
        )
        awaitState(failing) { it.isLoaded }
        failing.syncIncremental()
        // The problem is set within the call, with no waiting needed.
        assertEquals(SyncProblem.HEALTH_CONNECT_UNAVAILABLE, failing.uiState.value.syncProblem)
        failing.syncIncremental()
        // A second build attempt shows that the failed first run did not leave a run marked as
        // still in progress.
        assertEquals(2, builds)
    }

    @Test
    fun incompleteSetupOpensSync() {
        awaitState { it.isLoaded }
        assertEquals(AppDestination.SYNC, ShellNavigation.startDestination(viewModel.uiState.value))
        // A key without Health Connect access is still incomplete. The key is stored directly: the
        // reload that saveDeviceKey starts could land after the one below and undo its grant.
        runBlocking { container.secretStore.saveSecret(MainViewModel.TOKEN_KEY, "had_0123456789abcdef") }
        viewModel.loadState()
        assertEquals(AppDestination.SYNC, ShellNavigation.startDestination(awaitState { it.hasTokenConfigured }))

        HealthConnectStandIn.permissionController.grantPermissions(HealthConnectPermissions.CORE_PERMISSIONS)
        viewModel.loadState()
        assertEquals(AppDestination.TODAY, ShellNavigation.startDestination(awaitState { it.hasPermissions }))
    }
}
