/*
 * Turns each sync progress event into a one-line status and writes it into the view model's UI
 * state. The class is itself a suspending (SyncProgress) -> Unit, so it can be passed directly as
 * a progress callback.
 */
package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.sync.SyncProgress

internal class UploadRecentScalarsProgress(
    private val model: MainViewModel,
) : suspend (SyncProgress) -> Unit {
    override suspend fun invoke(progress: SyncProgress) {
        // This when has no else branch, so a new SyncProgress subtype will not compile until it
        // gets a message; for example, DispatchingBatch with batchIndex 2 and operationCount 50
        // gives "Sending batch 2 (50 ops)...".
        val message =
            when (progress) {
                is SyncProgress.Started -> "Starting upload..."
                is SyncProgress.ReadingRecords -> "Reading ${progress.recordType}..."
                is SyncProgress.DispatchingBatch ->
                    "Sending batch ${progress.batchIndex} (${progress.operationCount} ops)..."
                is SyncProgress.BatchSuccess ->
                    "Batch ${progress.batchIndex} uploaded " +
                        "(${progress.inserted} inserted, ${progress.rejected} rejected)"
            }

        // copy changes only statusMessage, and each event overwrites the previous message.
        model._uiState.value =
            model._uiState.value.copy(statusMessage = message)
    }
}
