package com.ralrafen.healthassistant.network

/**
 * Which backend schemes a build accepts. [PRODUCTION], the release build's policy, allows https
 * only.
 */
data class NetworkPolicy(
    val allowHttp: Boolean,
) {
    companion object {
        val PRODUCTION = NetworkPolicy(allowHttp = false)
    }
}
