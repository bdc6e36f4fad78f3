package com.ralrafen.healthassistant.ui

/**
 * Where a navigation request must go: stay in the app, open externally, or be
 * blocked.
 */
enum class WebNavigation { STAY, OPEN_EXTERNALLY, BLOCK }
