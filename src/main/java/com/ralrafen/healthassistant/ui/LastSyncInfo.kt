package com.ralrafen.healthassistant.ui

/** Time of the last successful sync and how many records it sent. */
data class LastSyncInfo(
    val successUtc: String?,
    val recordsSent: Int?,
)
