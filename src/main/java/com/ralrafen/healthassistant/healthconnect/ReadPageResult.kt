package com.ralrafen.healthassistant.healthconnect

import com.ralrafen.healthassistant.transport.UpsertOperation

/**
 * Result of mapping one Health Connect page.
 */
data class ReadPageResult(
    val operations: List<UpsertOperation>,
    val skippedCount: Int,
    val rejectedCount: Int,
    val diagnostics: List<String>,
)
