/*
 * Sync phases: uninitialized, bootstrap steps, incremental ready, or reconciliation required.
 */
package com.ralrafen.healthassistant.config

enum class SyncPhase {
    UNINITIALIZED,
    BOOTSTRAP_TOKENS_PERSISTED,
    BOOTSTRAP_BACKFILL_STARTED,
    INCREMENTAL_READY,
    RECONCILIATION_REQUIRED
}
