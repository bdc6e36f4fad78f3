package com.ralrafen.healthassistant.ui

/** Result of validating the user-pasted key. Valid carries the canonical (normalized) key. */
sealed class DeviceKeyCheck {
    /**
     * key holds the normalized form, so it can differ from the pasted text.
     */
    data class Valid(val key: String) : DeviceKeyCheck()
    data class Invalid(val error: DeviceKeyError) : DeviceKeyCheck()
}
