/*
 * Holds the per-outcome counts for one ingestion batch; only received is required, and every other
 * count defaults to zero.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps four counters to snake_case wire keys, while the others keep their Kotlin names.
 */
@Serializable
data class IngestionBatchSummary(
    val received: Int,
    val inserted: Int = 0,
    val updated: Int = 0,
    val deduplicated: Int = 0,
    @SerialName("stale_ignored")
    val staleIgnored: Int = 0,
    val deleted: Int = 0,
    @SerialName("already_absent")
    val alreadyAbsent: Int = 0,
    val rejected: Int = 0,
    @SerialName("retryable_failed")
    val retryableFailed: Int = 0,
)
