package com.ralrafen.healthassistant.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onRequestCorePermissions: () -> Unit,
    onRequestBackgroundPermission: () -> Unit,
    onInstallProvider: () -> Unit
) {
    // The state is recollected on every uiState emission, and the lambdas below read the value
    // from the latest composition.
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
    // Zero insets, so this screen adds no padding beyond the modifier passed in.
    val insets = WindowInsets(0)
    SetupScreen(
        state = state,
        appVersion = "0.13.40",
        actions = SetupActions(
            onSaveUrl = viewModel::saveBackendUrl,
            onResetUrl = viewModel::resetBackendUrl,
            onClearUrlError = viewModel::clearUrlError,
            onSaveDeviceKey = viewModel::saveDeviceKey,
            onClearKeyError = viewModel::clearKeyError,
            onRemoveDeviceKey = viewModel::removeDeviceKey,
            onRequestPermissions = onRequestCorePermissions,
            onRequestBackgroundPermission = onRequestBackgroundPermission,
            onInstallHealthConnect = onInstallProvider,
            onSyncOnce = viewModel::syncIncremental,
            onBackgroundSyncChange = { enabled ->
                if (enabled) {
                    // When the feature is unavailable, a request to enable does nothing, so the
                    // switch stays off.
                    if (state.isBackgroundFeatureAvailable) {
                        // Core permissions are checked before the background permission. The
                        // intent is recorded before each request so that enabling can go ahead
                        // once access is granted.
                        if (!state.hasPermissions) {
                            viewModel.setPendingBackgroundEnableIntent(true)
                            onRequestCorePermissions()
                        } else if (!state.hasBackgroundPermission) {
                            viewModel.setPendingBackgroundEnableIntent(true)
                            onRequestBackgroundPermission()
                        } else {
                            // Sync is enabled directly only when both permission checks already
                            // pass.
                            viewModel.setBackgroundSyncEnabled(true)
                        }
                    }
                } else {
                    // Disabling clears any pending intent as well as the setting, so an earlier
                    // permission request does not leave the intent set.
                    viewModel.setPendingBackgroundEnableIntent(false)
                    viewModel.setBackgroundSyncEnabled(false)
                }
            },
            onManualUpload = viewModel::uploadRecentScalars,
            onUploadEvents = viewModel::uploadRecentEvents,
            onClearNotice = viewModel::onNoticeShown,
            onLastSevenDays = viewModel::uploadLastSevenDays,
            onRefreshInventory = viewModel::refreshInventory
        ),
        modifier = modifier,
        contentPadding = insets
    )
}
