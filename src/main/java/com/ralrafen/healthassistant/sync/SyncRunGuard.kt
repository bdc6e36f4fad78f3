package com.ralrafen.healthassistant.sync

import kotlinx.coroutines.CoroutineScope

/**
 * [IncrementalSyncCoordinator.sync] body.
 *
 * Attempts to acquire the [IncrementalSyncCoordinator.runGate] without suspending:
 * returns [SyncOutcome.Busy] if another sync is already in flight.  If acquired,
 * delegates to [IncrementalSyncCoordinator.executeSync] and releases the gate
 * in a finally block.
 */
internal class SyncRunGuard(
    private val coordinator: IncrementalSyncCoordinator,
    private val onProgress: suspend (SyncProgress) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope): SyncOutcome {
        // tryAcquire does not suspend, so a concurrent sync returns Busy at once instead of
        // queuing.
        if (!coordinator.runGate.tryAcquire()) {
            return SyncOutcome.Busy
        }
        return try {
            coordinator.executeSync(onProgress)
        } finally {
            // Released in finally so a throwing or cancelled executeSync cannot leave every later
            // sync Busy.
            coordinator.runGate.release()
        }
    }
}
