package com.ralrafen.healthassistant.sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-local gate for sync. Using an AtomicBoolean so only one sync
 * can be in flight at any time.
 */
class SyncRunGate {
    private val running = AtomicBoolean(false)

    /**
     * Only the caller that flips false to true gets true; concurrent callers get false.
     */
    fun tryAcquire(): Boolean = running.compareAndSet(false, true)

    fun release() {
        running.set(false)
    }

    fun isRunning(): Boolean = running.get()
}
