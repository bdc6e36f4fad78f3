package com.ralrafen.healthassistant.healthconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures

/**
 * Central manager for Health Connect operations
 */
open class HealthConnectManager(private val context: Context) {
    
    companion object {
        const val HEALTH_CONNECT_PACKAGE_NAME = "com.google.android.apps.healthdata"
    }
    
    /**
     * Get the current SDK status
     * @see HealthConnectClient.getSdkStatus
     */
    open fun getSdkStatus(): HealthConnectSdkStatus {
        return HealthConnectStatusMapper.fromSdkInt(HealthConnectClient.getSdkStatus(context))
    }
    
    /**
     * Check if Health Connect SDK is available on the device
     */
    open fun isAvailable(): Boolean {
        return getSdkStatus() == HealthConnectSdkStatus.AVAILABLE
    }
    
    /**
     * Get the Health Connect client instance if available
     * @return HealthConnectClient or null if not available
     */
    open fun getClient(): HealthConnectClient? {
        // Status is queried on every call, so a provider installed or removed while the app runs
        // is picked up without caching.
        return if (isAvailable()) {
            HealthConnectClient.getOrCreate(context)
        } else {
            null
        }
    }
    
    // =========================================================================
    // Data Permission Checking
    // =========================================================================
    
    /**
     * Check if all core data permissions are granted.
     * @return true if all are granted
     */
    open suspend fun hasAllPermissions(): Boolean {
        // Returns false rather than failing when Health Connect is unavailable, so callers get the
        // same answer as for "not granted".
        val client = getClient() ?: return false
        val grantedSet = client.permissionController.getGrantedPermissions()
        // Only the core subset is compared, so extra granted permissions never change the result.
        val grantedSubset = HealthConnectPermissions.filterCoreGranted(grantedSet)
        return grantedSubset.containsAll(HealthConnectPermissions.CORE_PERMISSIONS)
    }

    /**
     * Check if scalar data permissions are granted.
     * @return true if all are granted
     */
    open suspend fun hasScalarPermissions(): Boolean {
        val client = getClient() ?: return false
        val grantedSet = client.permissionController.getGrantedPermissions()
        val grantedSubset = HealthConnectPermissions.filterScalarGranted(grantedSet)
        return grantedSubset.containsAll(HealthConnectPermissions.SCALAR_PERMISSIONS)
    }

    /**
     * Check if event data permissions are granted.
     * @return true if all are granted
     */
    open suspend fun hasEventPermissions(): Boolean {
        val client = getClient() ?: return false
        val grantedSet = client.permissionController.getGrantedPermissions()
        val grantedSubset = HealthConnectPermissions.filterEventGranted(grantedSet)
        return grantedSubset.containsAll(HealthConnectPermissions.EVENT_PERMISSIONS)
    }
    
    /**
     * An empty set means either Health Connect is unavailable or nothing core is granted; the two
     * cases are not told apart.
     */
    open suspend fun getCoreGrantedPermissions(): Set<String> {
        val client = getClient() ?: return emptySet()
        return HealthConnectPermissions.filterCoreGranted(client.permissionController.getGrantedPermissions())
    }

    open suspend fun getScalarGrantedPermissions(): Set<String> {
        val client = getClient() ?: return emptySet()
        return HealthConnectPermissions.filterScalarGranted(
            client.permissionController.getGrantedPermissions(),
        )
    }

    open suspend fun getEventGrantedPermissions(): Set<String> {
        val client = getClient() ?: return emptySet()
        return HealthConnectPermissions.filterEventGranted(
            client.permissionController.getGrantedPermissions(),
        )
    }
    
    // =========================================================================
    // Background Access Permission Checking
    // =========================================================================
    
    /**
     * Check if background read feature is available
     */
    open fun isBackgroundReadFeatureAvailable(): Boolean {
        val client = getClient() ?: return false
        // Feature 1: read health data in background; status 2: available
        val featureStatus = client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
        return featureStatus == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }
    
    /**
     * Check if background read permission is granted
     */
    open suspend fun hasBackgroundReadPermission(): Boolean {
        val client = getClient() ?: return false
        return client.permissionController.getGrantedPermissions().contains(HealthConnectPermissions.BACKGROUND_READ_PERMISSION)
    }
    
    /**
     * Check if all prerequisites for background access are met:
     * - Background read feature must be available
     * - Core data permissions must be granted
     * - Background read permission must be granted
     */
    open suspend fun hasAllBackgroundPrerequisites(): Boolean {
        // Check if feature is available first
        if (!isBackgroundReadFeatureAvailable()) {
            return false
        }
        
        // Check if core permissions are granted first
        val coreGranted = hasAllPermissions()
        // Background read only counts once the core permissions are granted, even if the
        // background permission itself is present.
        if (!coreGranted) {
            return false
        }
        
        // Check if already granted
        return hasBackgroundReadPermission()
    }
    
    /**
     * The returned intent carries no FLAG_ACTIVITY_NEW_TASK; callers starting it from a
     * non-Activity context must add it.
     */
    fun createProviderInstallIntent(): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(
                "market://details" +
                    "?id=$HEALTH_CONNECT_PACKAGE_NAME" +
                    "&url=healthconnect%3A%2F%2Fonboarding",
            )
            // Restricting the intent to the store package makes it fail rather than open a chooser
            // when that app is absent, which triggers the web fallback below.
            setPackage("com.android.vending")
            putExtra("overlay", true)
            putExtra("callerId", context.packageName)
        }
    }

    fun launchProviderInstall(): Boolean {
        return try {
            context.startActivity(
                createProviderInstallIntent().apply {
                    // Needed because the context may not be an Activity; starting an activity from
                    // such a context without this flag throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            true
        } catch (_: Exception) {
            // Falls back to the web store page when the store app cannot handle the intent. The
            // method returns false only if this also fails.
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "https://play.google.com/store/apps/details" +
                                "?id=$HEALTH_CONNECT_PACKAGE_NAME",
                        ),
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }

}
