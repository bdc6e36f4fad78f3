/*
 * Mirrors the background-sync observability state into the view model's UI state: each value
 * collected from the flow overwrites the seven background fields, while other UI fields keep their
 * values.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.config.BackgroundSyncObservabilityState
import kotlinx.coroutines.flow.FlowCollector

internal class ObservabilityCollector(
    private val viewModel: MainViewModel
) : FlowCollector<BackgroundSyncObservabilityState> {
    override suspend fun emit(state: BackgroundSyncObservabilityState) {
        // Every one of these fields is copied on each emit, so nothing from an older state
        // survives.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            backgroundUserEnabled = state.userEnabled,
            backgroundLastAttemptUtc = state.lastAttemptUtc,
            backgroundLastSuccessUtc = state.lastSuccessUtc,
            backgroundLastStatus = state.lastStatus,
            backgroundLastError = state.lastError,
            backgroundLastSummary = state.lastSummary,
            backgroundPauseReason = state.pauseReason
        )
    }
}
