/*
 * Groups sixteen UI callbacks into one plain class, so they can be passed as a single value; it
 * holds no state and does nothing itself. Only onSaveKey reports back, through its Boolean, and
 * the last two parameters may be omitted.
 */
package com.ralrafen.healthassistant.ui

class SetupActions(
    val onSaveServerUrl: (String) -> Unit,
    val onResetServerUrl: () -> Unit,
    val onServerUrlEdited: () -> Unit,
    val onSaveKey: (String) -> Boolean,
    val onKeyEdited: () -> Unit,
    val onRemoveKey: () -> Unit,
    val onRequestPermissions: () -> Unit,
    val onRequestBackgroundPermission: () -> Unit,
    val onInstallHealthConnect: () -> Unit,
    val onSyncNow: () -> Unit,
    val onBackgroundToggle: (Boolean) -> Unit,
    val onUploadScalars: () -> Unit,
    val onUploadEvents: () -> Unit,
    val onNoticeShown: () -> Unit,
    // Optional actions; they default to no-ops.
    val onUploadWeek: () -> Unit = {},
    val onRefreshInventory: () -> Unit = {},
)
