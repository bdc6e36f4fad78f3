package com.ralrafen.healthassistant.sync

import com.ralrafen.healthassistant.healthconnect.ChangeItem

/**
 * Lambda-based handler for per-item processing in [IncrementalSyncCoordinator]'s
 * Health Connect changes loop.
 */
internal class ChangeItemHandler(
    private val changesCounters: (Int, Int, Int, Int, Int) -> Unit,
    private val changesPipeline: BatchStreamingPipeline,
) {
    suspend operator fun invoke(item: ChangeItem) {
        // Holds no state of its own; every item goes to handleItem with the same counters and
        // pipeline.
        IncrementalSyncCoordinator.handleItem(
            changesCounters,
            changesPipeline,
            item
        )
    }
}
