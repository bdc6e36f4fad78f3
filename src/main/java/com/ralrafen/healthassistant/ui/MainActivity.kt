package com.ralrafen.healthassistant.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralrafen.healthassistant.HealthAssistantApplication
import com.ralrafen.healthassistant.alerts.AlertNotifier
import com.ralrafen.healthassistant.alerts.DeviceStatusWorker
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.ui.theme.HealthAssistantTheme

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel
    private lateinit var corePermissionLauncher: ActivityResultLauncher<Set<String>>
    private lateinit var backgroundPermissionLauncher: ActivityResultLauncher<Set<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val appContainer = (application as HealthAssistantApplication).appContainer

        // Channels must exist before any notification can post. Then keep the
        // periodic device status worker scheduled.
        AlertNotifier.ensureChannels(this)
        DeviceStatusWorker.schedule(this)
        // Refresh the device status right away on open.
        DeviceStatusWorker.runNow(this)

        // A factory is needed because MainViewModel takes constructor arguments. The provider
        // reuses an existing instance across configuration changes, so create runs only when none
        // exists.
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
                    runGate = appContainer.sharedRunGate,
                    syncHistoryRepository = appContainer.syncHistoryRepository,
                    publicTelemetryBaseUrl = "https://telemetry.example",
                ) as T
            }
        })[MainViewModel::class.java]

        // registerForActivityResult must run before the activity is started, so both launchers are
        // registered here in onCreate.
        corePermissionLauncher = registerForActivityResult(
            HealthConnectPermissions.createPermissionRequestContract()
        ) { granted ->
            val coreGranted = HealthConnectPermissions.CORE_PERMISSIONS.all { it in granted }
            // The lambda reads backgroundPermissionLauncher only when it is invoked. By then the
            // launcher is assigned, because both registrations finish in onCreate before any
            // launch.
            viewModel.onCorePermissionResult(coreGranted) {
                // Lets the view model follow up with the background-read request.
                backgroundPermissionLauncher.launch(HealthConnectPermissions.BACKGROUND_PERMISSIONS)
            }
        }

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
                    onRequestPermission = { corePermissionLauncher.launch(HealthConnectPermissions.REQUESTED_PERMISSIONS) },
                    onRequestBackgroundPermission = { backgroundPermissionLauncher.launch(HealthConnectPermissions.BACKGROUND_PERMISSIONS) },
                    onInstallOrUpdateProvider = { viewModel.installOrUpdateProvider() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not just the first, so state and the due-sync check are
        // refreshed each time the screen returns.
        if (::viewModel.isInitialized) {
            viewModel.loadState()
            // Run a sync on open when one is due.
            viewModel.syncOnOpenIfDue()
        }
    }
}
