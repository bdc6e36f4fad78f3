/*
 * Validates and normalizes a typed backend URL, stores it, shows success and lets the background
 * scheduler reconcile; any exception becomes an error message with a URL error category.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.network.BackendUrlValidator

internal suspend fun saveBackendUrl(viewModel: MainViewModel, url: String) {
    try {
        val validatedUrl = BackendUrlValidator.normalizeAndValidate(url, viewModel.networkPolicy.allowHttp)
        viewModel.configRepository.updateBackendBaseUrl(validatedUrl)
        viewModel._uiState.value = viewModel._uiState.value.copy(
            backendUrl = validatedUrl,
            statusMessage = "Backend URL saved",
            errorMessage = null,
            urlError = null,
            notice = Notice.URL_SAVED
        )
        // If reconcile throws, the saved URL and success fields remain, and the catch adds the
        // error fields over them.
        viewModel.backgroundSyncScheduler?.reconcile()
    } catch (e: Exception) {
        val message = e.message ?: "Invalid URL"
        viewModel._uiState.value = viewModel._uiState.value.copy(
            errorMessage = message,
            // The validator reports rejected plain-HTTP URLs with this phrase
            urlError = if (message.contains("Insecure HTTP")) UrlError.INSECURE_HTTP else UrlError.INVALID
        )
    }
}
