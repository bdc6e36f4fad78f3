package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncProgress

internal fun applySevenDayUploadProgress(viewModel: MainViewModel, progress: SyncProgress) {
    // Only uploadProgressMessage changes. The when must cover every SyncProgress subtype, so adding one means
    // adding a message here as well.
    val text = when (progress) {
        is SyncProgress.Started -> "Starting 7-day upload..."
        is SyncProgress.ReadingRecords -> "Reading ${progress.recordType}..."
        is SyncProgress.DispatchingBatch -> "Sending batch ${progress.batchIndex} (${progress.operationCount} ops)..."
        is SyncProgress.BatchSuccess -> "Batch ${progress.batchIndex} uploaded (${progress.inserted} inserted, ${progress.rejected} rejected)"
    }
    viewModel._uiState.value = viewModel._uiState.value.copy(
        uploadProgressMessage = text
    )
}
