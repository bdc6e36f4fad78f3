/*
 * Renders the server-address step as a composable function object whose AnimatedVisibilityScope
 * argument goes unused, so it can serve as animated-visibility content. The typed text lives in
 * the shared urlInput state, while the saved URL, the default URL and urlError come from the
 * MainUiState given at construction. Edits, saves and resets are only forwarded to SetupActions,
 * and the class holds no state of its own.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R

/** Editable backend-URL field with save / reset-to-default actions. */
internal class ServerStepVisibilityContent(
    private val state: MainUiState,
    private val urlInput: MutableState<String>,
    private val actions: SetupActions,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) = Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Format hint for a bad (e.g. non-https) URL.
        val inputError = when (state.urlError) {
            UrlError.INVALID -> R.string.step_server_error
            UrlError.INSECURE_HTTP -> R.string.step_server_error_http
            // Without an error the id is null, which leaves supportingText null and isError false,
            // so the field shows neither a hint nor the error colour.
            null -> null
        }
        // Each keystroke stores the raw, untrimmed text in urlInput and then calls
        // onServerUrlEdited; the label and the placeholder show the same sample address.
        OutlinedTextField(
            value = urlInput.value,
            onValueChange = { urlInput.value = it; actions.onServerUrlEdited() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("https://health.example.com") },
            placeholder = { Text("https://health.example.com") },
            supportingText = inputError?.let { { Text(stringResource(it)) } },
            isError = inputError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            singleLine = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Save enabled for any non-blank URL that differs from what's saved.
            Button(
                onClick = { actions.onSaveServerUrl(urlInput.value) },
                enabled = urlInput.value.isNotBlank() &&
                    urlInput.value.trim() != state.backendUrl,
            ) { Text("Save") }
            // Reset compares the saved URL, not the typed text, with the default, so it stays
            // hidden while the default is in use even if the field has been edited.
            if (state.defaultBackendUrl.isNotBlank() && state.backendUrl != state.defaultBackendUrl) {
                TextButton(onClick = actions.onResetServerUrl) { Text("Reset to default") }
            }
        }

        // The default note appears whenever a non-blank default exists, whether or not that
        // default is the one currently saved.
        if (state.defaultBackendUrl.isNotBlank()) {
            SmallText(stringResource(R.string.step_server_default_note, state.defaultBackendUrl))
        }
    }
}
