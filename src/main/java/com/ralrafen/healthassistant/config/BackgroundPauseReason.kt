/*
 * Lists the reasons background sync can pause; BackgroundSyncObservabilityState holds one as its
 * optional pauseReason.
 */
package com.ralrafen.healthassistant.config

enum class BackgroundPauseReason {
    FOREGROUND_INITIALIZATION_REQUIRED,
    FEATURE_UNAVAILABLE,
    CORE_PERMISSION_MISSING,
    BACKGROUND_PERMISSION_MISSING,
    CONFIG_INVALID,
    AUTH_FAILED,
    RECONCILIATION_REQUIRED,
    BACKLOG_EXCEEDED_EXECUTION_WINDOW,
    TERMINAL_SYNC_FAILURE
}
