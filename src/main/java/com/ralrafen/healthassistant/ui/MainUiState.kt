package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.config.BackgroundPauseReason
import com.ralrafen.healthassistant.config.SyncPhase
import com.ralrafen.healthassistant.healthconnect.HealthConnectPermissions
import com.ralrafen.healthassistant.healthconnect.HealthConnectSdkStatus
import com.ralrafen.healthassistant.healthconnect.HealthDataInventory

/**
 * Screen state as one immutable value; the defaults describe the state before anything is read,
 * with isLoaded false and no server, key or permissions, so every sync action starts blocked.
 * totalRequiredPermissionsCount starts at the size of HealthConnectPermissions.CORE_PERMISSIONS.
 */
data class MainUiState(
    val sdkStatus: HealthConnectSdkStatus = HealthConnectSdkStatus.UNAVAILABLE,
    val hasPermissions: Boolean = false,
    val hasScalarPermissions: Boolean = false,
    val hasEventPermissions: Boolean = false,
    val hasBackgroundPermission: Boolean = false,
    val isBackgroundFeatureAvailable: Boolean = false,
    val grantedPermissionsCount: Int = 0,
    val totalRequiredPermissionsCount: Int = HealthConnectPermissions.CORE_PERMISSIONS.size,

    val backendUrl: String = "",
    val defaultBackendUrl: String = "",
    // Only the "device key configured" bit is exposed, not the key itself.
    val hasTokenConfigured: Boolean = false,
    val clientDeviceId: String = "",
    // Foreground sync state.
    val syncPhase: SyncPhase = SyncPhase.UNINITIALIZED,
    val isUploading: Boolean = false,
    val uploadProgressMessage: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val urlError: UrlError? = null,
    val keyError: DeviceKeyError? = null,
    val notice: Notice? = null,
    // Last problem class for the visual sync-problem state.
    val syncProblem: SyncProblem? = null,
    val syncJustSucceeded: Boolean = false,
    val syncFailedMetrics: List<String> = emptyList(),
    // Foreground persisted success.
    val foregroundLastSuccessUtc: String? = null,
    val foregroundLastRecordsSent: Int? = null,
    // Background automation state.
    val backgroundUserEnabled: Boolean = false,
    val backgroundLastAttemptUtc: String? = null,
    val backgroundLastSuccessUtc: String? = null,
    val backgroundLastStatus: String = "IDLE",
    val backgroundLastError: String? = null,
    val backgroundLastSummary: String? = null,
    val backgroundPauseReason: BackgroundPauseReason? = null,
    val backgroundWorkState: String? = null,

    val isLoaded: Boolean = false,

    val inventory: HealthDataInventory? = null,
    val isInventoryLoading: Boolean = false,
    val inventoryFailed: Boolean = false,
    val isWeekUploading: Boolean = false,
    val weekUpload: WeekUploadResult? = null
) {
    /** True when a nonblank backend URL is set. */
    val isServerConfigured: Boolean get() = backendUrl.isNotBlank()

    /** The week upload does not depend on the sync phase. */
    val canUploadWeek: Boolean
        get() = !isUploading && isServerConfigured && hasTokenConfigured && hasPermissions

    /** Normal sync is additionally blocked while a reconciliation is pending. */
    val canSync: Boolean
        get() = !isUploading && isServerConfigured && hasTokenConfigured && hasPermissions &&
            syncPhase != SyncPhase.RECONCILIATION_REQUIRED

    /** Derived from the persisted success values (see [SyncDisplay]). */
    val lastSync: LastSyncInfo
        get() = SyncDisplay.lastSync(
            foregroundLastSuccessUtc,
            foregroundLastRecordsSent,
            backgroundLastSuccessUtc,
            backgroundLastStatus,
            backgroundLastSummary
        )

    /**
     * The problem to surface in the visual sync-problem state, or null
     * for none. The explicit [syncProblem] wins; otherwise phase-derived
     * failures (a pending reconciliation, a rejected device key) are shown.
     */
    val visibleSyncProblem: SyncProblem?
        get() = syncProblem ?: when {
            // Order matters: a pending reconciliation is checked first, so it is shown even when
            // the background is also paused for a rejected key.
            syncPhase == SyncPhase.RECONCILIATION_REQUIRED ->
                SyncProblem.RECONCILIATION_REQUIRED
            // An AUTH_FAILED pause only counts while the user keeps background sync on and a key
            // is still configured, so a stale pause reason left after switching background off or
            // removing the key is not shown as a rejected key.
            backgroundUserEnabled && hasTokenConfigured &&
                backgroundPauseReason == BackgroundPauseReason.AUTH_FAILED ->
                SyncProblem.KEY_REJECTED
            else -> null
        }
}
