package com.ralrafen.healthassistant.ui

/** Why a pasted device key is unusable. */
enum class DeviceKeyError {
    /** Blank / whitespace only. */
    EMPTY,

    /** Missing the fixed device-key shape: "had_" prefix. */
    WRONG_PREFIX,

    /** Prefix matches but the body is too short or contains illegal characters. */
    MALFORMED,
}
