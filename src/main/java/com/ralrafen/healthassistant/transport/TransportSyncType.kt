/*
 * Lists three sync kinds, each carried in JSON as its lowercase SerialName.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransportSyncType {
    @SerialName("initial")
    INITIAL,

    @SerialName("incremental")
    INCREMENTAL,

    @SerialName("reconciliation")
    RECONCILIATION,
}
