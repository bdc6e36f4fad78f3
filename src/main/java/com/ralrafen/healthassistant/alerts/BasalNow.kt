package com.ralrafen.healthassistant.alerts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether the basal reminder is due now. */
@Serializable
data class BasalNow(
    val due: Boolean = false,
    @SerialName("reminder_time") val reminderTime: String? = null,
    @SerialName("date_local") val dateLocal: String? = null,
)
