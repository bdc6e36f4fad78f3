/*
 * Maps each SyncProgress event of an incremental sync to a status line and writes it to
 * uploadProgressMessage in the UI state, so each event replaces the previous message.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncProgress

internal fun applyIncrementalSyncProgress(viewModel: MainViewModel, progress: SyncProgress) {
    val text = when (progress) {
        is SyncProgress.Started -> "Starting sync..."
        is SyncProgress.ReadingRecords -> "Reading ${progress.recordType}..."
        is SyncProgress.DispatchingBatch -> "Sending batch ${progress.batchIndex} (${progress.operationCount} ops)..."
        is SyncProgress.BatchSuccess -> "Batch ${progress.batchIndex} processed (${progress.inserted} inserted, ${progress.rejected} rejected)"
    }
    viewModel._uiState.value = viewModel._uiState.value.copy(
        uploadProgressMessage = text
    )
}
