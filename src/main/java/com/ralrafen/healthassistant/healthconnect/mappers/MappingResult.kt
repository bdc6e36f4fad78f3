/*
 * Success carries the mapped value, while Rejected and Skipped carry only a reason and, typed as
 * Nothing, fit any result type.
 */
package com.ralrafen.healthassistant.healthconnect.mappers

// Result model shared by per-record mappers.

sealed class MappingResult<out T> {
    data class Success<T>(val value: T) : MappingResult<T>()
    data class Rejected(val reason: String) : MappingResult<Nothing>()
    data class Skipped(val reason: String) : MappingResult<Nothing>()
}
