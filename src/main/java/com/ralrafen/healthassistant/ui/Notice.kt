package com.ralrafen.healthassistant.ui

/**
 * One-shot feedback for the setup section.
 */
enum class Notice {
    /**
     * Each value is shown once, then cleared through onNoticeShown.
     */
    URL_SAVED,
    URL_RESET,
    KEY_SAVED,
    KEY_REMOVED,
    SAVE_FAILED,
    STORE_MISSING,
    SYNC_BUSY,
}
