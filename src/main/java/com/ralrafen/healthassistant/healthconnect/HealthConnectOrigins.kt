/*
 * Decides whether a record's data origin is uploaded: blank packages and this app's own package
 * get a skip reason, and any other package passes.
 */
package com.ralrafen.healthassistant.healthconnect

object HealthConnectOrigins {
    val OWN_PACKAGE = "com.ralrafen.healthassistant"

    fun skipReason(packageName: String?, ownPackage: String = OWN_PACKAGE): String? =
        when {
            packageName.isNullOrBlank() -> "Blank data origin package"
            // Both sides are trimmed, so surrounding spaces never hide a match.
            packageName.trim() == ownPackage.trim() ->
                "Record written by this app: ${packageName.trim()}"
            else -> null
        }

    fun isUploaded(packageName: String?, ownPackage: String = OWN_PACKAGE): Boolean =
        skipReason(packageName, ownPackage) == null
}
