/*
 * Maps SyncProgress events from the recent-events upload to a status line stored in
 * uploadProgressMessage; only the Started and BatchSuccess texts differ from the incremental-sync
 * messages.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncProgress

internal fun applyRecentEventsUploadProgress(viewModel: MainViewModel, progress: SyncProgress) {
    // A BatchSuccess with batchIndex 2, inserted 40 and rejected 1 shows "Batch 2 uploaded (40
    // inserted, 1 rejected)".
    val text = when (progress) {
        is SyncProgress.Started -> "Starting event upload..."
        is SyncProgress.ReadingRecords -> "Reading ${progress.recordType}..."
        is SyncProgress.DispatchingBatch -> "Sending batch ${progress.batchIndex} (${progress.operationCount} ops)..."
        is SyncProgress.BatchSuccess -> "Batch ${progress.batchIndex} uploaded (${progress.inserted} inserted, ${progress.rejected} rejected)"
    }
    viewModel._uiState.value = viewModel._uiState.value.copy(
        uploadProgressMessage = text
    )
}
