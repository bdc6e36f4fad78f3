/*
 * Picks the sync button's content from MainUiState.isUploading. While an upload runs, it shows a
 * small spinner and the running text; otherwise it shows only the sync-now text. The RowScope
 * argument is unused.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R

/** Inline syncing indicator or the sync label. */
internal class SyncStepRowContent(
    private val state: MainUiState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (state.isUploading) {
            // onPrimary is the Material colour for content drawn over the primary colour, and 18dp
            // with a 2dp stroke sizes the spinner as an inline mark beside the label.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.step_sync_running))
        } else Text(stringResource(R.string.step_sync_now))
    }
}
