/*
 * Shows the hide label when revealed is true and the show label otherwise; because revealed.value
 * is read here, the text updates when the flag changes.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.ralrafen.healthassistant.R

@Composable
internal fun KeyStepRevealLabel(
    revealed: MutableState<Boolean>,
) {
    Text(
        stringResource(
            if (revealed.value) R.string.action_hide else R.string.action_show,
        ),
    )
}
