package com.ralrafen.healthassistant.ui

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

internal class WorkInfoCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(list: List<WorkInfo>) {
        // Only the first WorkInfo is shown. An empty list sets backgroundWorkState to null.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            backgroundWorkState = list.firstOrNull()?.state?.name
        )
    }
}
