/*
 * Fills the week-upload button row from MainUiState.isWeekUploading. This flag is separate from
 * the isUploading flag that drives the sync label, so the two buttons switch independently. Both
 * branches lay out an 18dp leading element, a 10dp spacer and a resource string, and the RowScope
 * argument is unused.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R

/**
 * Content of the week-upload button: an inline spinner while the upload runs,
 * otherwise the send icon and the action label.
 */
internal class WeekUploadRowContent(
    private val state: MainUiState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (state.isWeekUploading) {
            // Spinner + label while the upload runs.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.week_running))
        } else {
            // A null contentDescription makes the icon decorative to accessibility services, and
            // the label beside it names the action.
            Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.week_action))
        }
    }
}
