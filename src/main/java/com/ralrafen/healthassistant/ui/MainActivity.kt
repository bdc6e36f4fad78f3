/*
 * Runs the app's single screen. On create it ensures notification channels, schedules and
 * immediately runs the device status worker, builds the view model from the application's
 * container, registers two Health Connect permission launchers and sets the Compose content. The
 * core launcher's result hands the view model a callback that can launch the background request,
 * so the two requests can chain. MainScreen collects the view model's state and passes it to
 * SetupScreen, mapping each setup action to a view model method or a launcher. onResume reloads
 * state and may sync, but only once onCreate has assigned the view model.
 */
package com.ralrafen.healthassistant.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralrafen.healthassistant.BuildConfig
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.alerts.AlertNotifier
import com.ralrafen.healthassistant.alerts.DeviceStatusWorker
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.ui.theme.HealthAssistantTheme

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel
    /**
     * Both launchers are registered in onCreate, before the activity starts, as
     * registerForActivityResult requires. The core launcher's callback reads
     * backgroundPermissionLauncher only when a result arrives, after this method has assigned it.
     */
    private lateinit var corePermissionLauncher: ActivityResultLauncher<Set<String>>
    private lateinit var backgroundPermissionLauncher: ActivityResultLauncher<Set<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The cast throws ClassCastException unless the manifest's application class is
        // HealthAssistantApplication.
        val appContainer = (application as HealthAssistantApplication).appContainer

        // Channels must exist before any notification can post. Then keep the
        // periodic device status worker scheduled.
        AlertNotifier.ensureChannels(this)
        DeviceStatusWorker.schedule(this)
        // Refresh the device status right away on open.
        DeviceStatusWorker.runNow(this)

        // The factory ignores modelClass and always builds MainViewModel. ViewModelProvider keeps
        // the instance for this activity across configuration changes, so the factory runs only
        // when no instance exists yet.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MainViewModel(
                    appContainer.healthConnectManager,
                    appContainer.configRepository,
                    appContainer.secretStore,
                    null,
                    null,
                    null,
                    appContainer.tokenRepository,
                    appContainer.observabilityRepository,
                    appContainer.backgroundSyncScheduler,
                    sharedRunGate = appContainer.sharedRunGate,
                    syncHistoryRepository = appContainer.syncHistoryRepository,
                    defaultBackendUrl = "https://health-bridge.example",
                ) as T
            }
        })[MainViewModel::class.java]

        // A core grant requires every CORE_PERMISSIONS entry to be in the granted set. The launch
        // at MainScreen asks for REQUESTED_PERMISSIONS, so any extra requested permissions do not
        // affect coreGranted.
        corePermissionLauncher = registerForActivityResult(
            HealthConnectPermissions.createPermissionRequestContract()
        ) { granted ->
            val coreGranted = HealthConnectPermissions.CORE_PERMISSIONS.all { it in granted }
            viewModel.onCorePermissionResult(coreGranted) {
                // Lets the view model follow up with the background-read request.
                backgroundPermissionLauncher.launch(HealthConnectPermissions.BACKGROUND_PERMISSIONS)
            }
        }

        // Background is reported as granted only when all BACKGROUND_PERMISSIONS are in the
        // result. A partial grant counts as false.
        backgroundPermissionLauncher = registerForActivityResult(
            HealthConnectPermissions.createPermissionRequestContract()
        ) { granted ->
            val backgroundGranted = HealthConnectPermissions.BACKGROUND_PERMISSIONS.all { it in granted }
            viewModel.onBackgroundPermissionResult(backgroundGranted)
        }

        setContent {
            HealthAssistantTheme {
                MainScreen(
                    viewModel = viewModel,
                    onRequestCorePermissions = { corePermissionLauncher.launch(HealthConnectPermissions.REQUESTED_PERMISSIONS) },
                    onRequestBackgroundPermission = { backgroundPermissionLauncher.launch(HealthConnectPermissions.BACKGROUND_PERMISSIONS) },
                    onInstallProvider = { viewModel.installOrUpdateProvider() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit field. Reading it before onCreate assigns it would throw
        // UninitializedPropertyAccessException.
        if (::viewModel.isInitialized) {
            // This runs on every resume: the first one after onCreate and each return from another
            // screen, such as the permission dialogs.
            viewModel.loadState()
            // Run a sync on open when one is due.
            viewModel.syncOnOpenIfDue()
        }
    }
}

@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onRequestCorePermissions: () -> Unit,
    onRequestBackgroundPermission: () -> Unit,
    onInstallProvider: () -> Unit
) {
    // Each new uiState value recomposes MainScreen and everything below it.
    val state by viewModel.uiState.collectAsState()
    AppShell(
        state,
        // The configured backend URL, or the default origin when none is usable
        WebOriginPolicy.siteUrl(state.backendUrl, "https://sync-origin.example")
    ) { contentModifier ->
        SyncDestination(
            state = state,
            viewModel = viewModel,
            onRequestCorePermissions = onRequestCorePermissions,
            onRequestBackgroundPermission = onRequestBackgroundPermission,
            onInstallProvider = onInstallProvider,
            modifier = contentModifier
        )
    }
}

@Composable
private fun SyncDestination(
    state: MainUiState,
    viewModel: MainViewModel,
    onRequestCorePermissions: () -> Unit,
    onRequestBackgroundPermission: () -> Unit,
    onInstallProvider: () -> Unit,
    modifier: Modifier
) {
    // Zero insets on every side. AppShell's contentModifier carries the layout spacing instead.
    val insets = WindowInsets(0)
    SetupScreen(
        state = state,
        appVersion = BuildConfig.VERSION_NAME,
        actions = SetupActions(
            onSaveServerUrl = viewModel::saveBackendUrl,
            onResetServerUrl = viewModel::resetBackendUrl,
            onServerUrlEdited = viewModel::clearUrlError,
            onSaveKey = viewModel::saveDeviceKey,
            onKeyEdited = viewModel::clearKeyError,
            onRemoveKey = viewModel::removeDeviceKey,
            onRequestPermissions = onRequestCorePermissions,
            onRequestBackgroundPermission = onRequestBackgroundPermission,
            onInstallHealthConnect = onInstallProvider,
            onSyncNow = viewModel::syncIncremental,
            onBackgroundToggle = { enabled ->
                if (enabled) {
                    // Turning the switch on does nothing when the feature is unavailable.
                    // Otherwise the first missing step is requested. For example, with
                    // hasPermissions false, the pending intent is set and the core request
                    // launches. The core result may then chain into the background request through
                    // the view model.
                    if (state.isBackgroundFeatureAvailable) {
                        if (!state.hasPermissions) {
                            viewModel.pendingBackgroundEnableIntent = true
                            onRequestCorePermissions()
                        } else if (!state.hasBackgroundPermission) {
                            viewModel.pendingBackgroundEnableIntent = true
                            onRequestBackgroundPermission()
                        } else {
                            // All permissions are already held, so background sync is enabled
                            // directly and no pending intent is set.
                            viewModel.setBackgroundSyncEnabled(true)
                        }
                    }
                } else {
                    // Turning the switch off clears any pending enable intent before disabling
                    // background sync.
                    viewModel.pendingBackgroundEnableIntent = false
                    viewModel.setBackgroundSyncEnabled(false)
                }
            },
            onUploadScalars = viewModel::uploadRecentScalars,
            onUploadEvents = viewModel::uploadRecentEvents,
            onNoticeShown = viewModel::onNoticeShown,
            onUploadWeek = viewModel::uploadLastSevenDays,
            onRefreshInventory = viewModel::refreshInventory
        ),
        modifier = modifier,
        contentPadding = insets
    )
}
