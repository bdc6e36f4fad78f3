/*
 * Stores or clears the bearer token under TOKEN_KEY, updates the UI state to match, then lets the
 * background scheduler reconcile; failures set an error message and the SAVE_FAILED notice.
 */
package com.ralrafen.healthassistant.ui

internal suspend fun saveBearerToken(viewModel: MainViewModel, token: String) {
    try {
        // A blank token deletes the stored secret instead of saving it.
        if (token.isBlank()) {
            viewModel.secretStore.deleteSecret(MainViewModel.TOKEN_KEY)
            viewModel._uiState.value = viewModel._uiState.value.copy(
                hasTokenConfigured = false,
                statusMessage = "Bearer token cleared",
                errorMessage = null,
                notice = Notice.KEY_REMOVED
            )
        } else {
            // Surrounding whitespace is trimmed before storing, so " abc " is saved as "abc".
            viewModel.secretStore.saveSecret(MainViewModel.TOKEN_KEY, token.trim())
            viewModel._uiState.value = viewModel._uiState.value.copy(
                hasTokenConfigured = true,
                statusMessage = "Bearer token encrypted & saved to Keystore",
                errorMessage = null,
                notice = Notice.KEY_SAVED
            )
        }
        // Runs after either branch; if it throws, hasTokenConfigured stays as set but the notice
        // becomes SAVE_FAILED.
        viewModel.backgroundSyncScheduler?.reconcile()
    } catch (e: Exception) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            errorMessage = "Failed to save token: ${e.message}",
            notice = Notice.SAVE_FAILED
        )
    }
}
