/*
 * A serializable glucose reading whose every field has a default, so a payload missing any key
 * still decodes, to false or null.
 */
package com.ralrafen.healthassistant.alerts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GlucoseNow(
    val available:       Boolean = false,
    @SerialName("mmol_l")      val mmolL: Double? = null,
    @SerialName("at_utc")      val atUtc: String? = null,
    @SerialName("minutes_ago") val minutesAgo: Int? = null,
    val arrow:           String? = null,
    val label:           String? = null,
    @SerialName("target_low")  val targetLow: Double? = null,
    @SerialName("target_high") val targetHigh: Double? = null,
    val alert:           String? = null,
)
