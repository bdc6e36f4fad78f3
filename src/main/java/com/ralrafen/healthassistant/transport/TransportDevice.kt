/*
 * Serializable device description whose fields are all optional and default to null.
 */
package com.ralrafen.healthassistant.transport

import kotlinx.serialization.Serializable

@Serializable
data class TransportDevice(
    val manufacturer: String? = null,
    val model: String? = null,
    val type: Int? = null,
)
