/*
 * Models the three outcomes of draining a changes stream: success, expired token, or protocol
 * error.
 */
package com.ralrafen.healthassistant.healthconnect

sealed class StreamDrainResult {
    data class Success(val finalNextToken: String) : StreamDrainResult()

    /** The changes token has expired. */
    object TokenExpired : StreamDrainResult()

    data class ProtocolFailure(val error: String) : StreamDrainResult()
}
