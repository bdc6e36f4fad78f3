/*
 * Resolves the given string resource id and shows it as plain text, serving as a URL field's
 * supporting message.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun ServerStepUrlSupportingText(
    @androidx.annotation.StringRes urlErrorRes: Int,
) {
    Text(stringResource(urlErrorRes))
}
