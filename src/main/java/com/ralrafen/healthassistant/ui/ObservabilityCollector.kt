package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.config.BackgroundSyncObservabilityState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each observability snapshot into the UI state. Only these seven fields change, and every
 * other field of the current state is kept.
 */
internal class ObservabilityCollector(
    private val viewModel: MainViewModel
) : FlowCollector<BackgroundSyncObservabilityState> {
    override suspend fun emit(state: BackgroundSyncObservabilityState) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            backgroundSyncEnabled = state.userEnabled,
            lastAttemptUtc = state.lastAttemptUtc,
            lastSuccessUtc = state.lastSuccessUtc,
            lastStatus = state.lastStatus,
            lastError = state.lastError,
            lastSummary = state.lastSummary,
            pauseReason = state.pauseReason
        )
    }
}
