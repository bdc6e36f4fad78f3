/*
 * Renders a read-only diagnostics list from MainUiState, then two manual upload buttons. The list
 * covers app version, device id, server, key status, SDK and sync phases, background work details,
 * timestamps and messages. Each row is a MonoLine filled from a format string resource. Optional
 * fields add a row only when they are non-null, and pause reasons and errors are drawn in the
 * theme's error color. Button clicks go straight to SetupActions callbacks, so the composable
 * keeps no state and only reads what the caller passes in.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R

@Composable
internal fun DetailsSectionContent(
    appVersion: String,
    state: MainUiState,
    actions: SetupActions,
    none: String,
    yes: String,
    no: String,
) {
    // Maps a flag to the caller-supplied labels, so true shows the yes text and false shows the no
    // text.
    fun yesNo(value: Boolean): String = if (value) yes else no

    Column(modifier = Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MonoLine(stringResource(R.string.details_app_version, appVersion))
        // A blank device id shows its own fallback resource instead of the shared none label that
        // the server row uses.
        MonoLine(
            stringResource(
                R.string.details_device_id,
                state.clientDeviceId.ifBlank { stringResource(R.string.details_device_id_none) },
            ),
        )
        // ifBlank treats an empty or whitespace-only URL as missing and shows the none label.
        MonoLine(stringResource(R.string.details_server, state.backendUrl.ifBlank { none }))
        // Only hasTokenConfigured is read here, so the row says configured or missing and never
        // shows the key value.
        MonoLine(
            stringResource(
                R.string.details_key,
                stringResource(if (state.hasTokenConfigured) R.string.details_key_configured else R.string.details_key_missing),
            ),
        )
        MonoLine(stringResource(R.string.details_sdk_status, state.sdkStatus.name))
        // Passes two integer arguments, so 3 granted of 5 required permissions fills the format as
        // 3 and 5.
        MonoLine(
            stringResource(
                R.string.details_permissions,
                state.grantedPermissionsCount,
                state.totalRequiredPermissionsCount,
            ),
        )
        MonoLine(stringResource(R.string.details_bg_feature, yesNo(state.isBackgroundFeatureAvailable)))
        MonoLine(stringResource(R.string.details_bg_permission, yesNo(state.hasBackgroundPermission)))
        // The grant button appears only when the feature is available and permission is not yet
        // held; if the feature is missing or permission is granted, it is hidden.
        if (state.isBackgroundFeatureAvailable && !state.hasBackgroundPermission) {
            OutlinedButton(
                onClick = actions.onRequestBackgroundPermission,
            ) { Text(stringResource(R.string.details_bg_grant)) }
        }
        MonoLine(stringResource(R.string.details_sync_phase, state.syncPhase.name))
        MonoLine(stringResource(R.string.details_bg_enabled, yesNo(state.backgroundUserEnabled)))
        MonoLine(stringResource(R.string.details_bg_status, state.backgroundLastStatus))
        // Rows built with let are skipped entirely when their field is null, so the list length
        // varies with state.
        state.backgroundWorkState?.let {
            MonoLine(stringResource(R.string.details_work_state, it))
        }
        state.backgroundPauseReason?.let {
            MonoLine(
                stringResource(R.string.details_pause_reason, it.name),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The three timestamp rows are always shown, and a null value falls back to the none
        // label.
        MonoLine(stringResource(R.string.details_last_attempt, state.backgroundLastAttemptUtc ?: none))
        MonoLine(stringResource(R.string.details_last_success, state.backgroundLastSuccessUtc ?: none))
        MonoLine(stringResource(R.string.details_last_fg_success, state.foregroundLastSuccessUtc ?: none))
        state.backgroundLastSummary?.let {
            MonoLine(stringResource(R.string.details_summary, it))
        }
        state.backgroundLastError?.let {
            MonoLine(stringResource(R.string.details_error, it), color = MaterialTheme.colorScheme.error)
        }
        state.uploadProgressMessage?.let {
            MonoLine(stringResource(R.string.details_progress, it))
        }
        state.statusMessage?.let { MonoLine(stringResource(R.string.details_last_message, it)) }
        // errorMessage uses the same details_error format as backgroundLastError, so two error
        // rows with the same label can appear together.
        state.errorMessage?.let {
            MonoLine(stringResource(R.string.details_error, it), color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
        Text(
            stringResource(R.string.details_manual_title),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // Both manual uploads are blocked while an upload runs or until both the server and the
        // token are configured.
        val canManualUpload =
            !state.isUploading && state.isServerConfigured && state.hasTokenConfigured
        SmallText(stringResource(R.string.details_manual_scalars_body))
        // Enabled by scalar permissions or by the general hasPermissions flag, e.g.
        // hasScalarPermissions false but hasPermissions true still enables it.
        OutlinedButton(
            onClick = actions.onUploadScalars,
            enabled = canManualUpload &&
                (state.hasScalarPermissions || state.hasPermissions),
        ) { Text(stringResource(R.string.details_manual_scalars)) }
        SmallText(stringResource(R.string.details_manual_events_body))
        // Follows the same rule as the scalars button, but uses hasEventPermissions in place of
        // the scalar permissions.
        OutlinedButton(
            onClick = actions.onUploadEvents,
            enabled = canManualUpload &&
                (state.hasEventPermissions || state.hasPermissions),
        ) { Text(stringResource(R.string.details_manual_events)) }
    }
}
