package com.ralrafen.healthassistant.ui

import com.ralrafen.healthassistant.network.BackendUrlValidator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Which site Today shows, and which navigations may stay inside it.
 */
object WebOriginPolicy {

    /**
     * The site of the configured server: [backendUrl] when it is a usable http(s) URL, else
     * [default], else null (nothing to show).
     */
    fun siteUrl(backendUrl: String?, default: String): String? =
        listOf(backendUrl, default).firstNotNullOfOrNull { url ->
            url?.let { runCatching { BackendUrlValidator.validateAndParse(it, allowHttp = true) }.getOrNull() }
        }?.toString()

    /**
     * STAY for the site's own origin (scheme, host and port), OPEN_EXTERNALLY for any other
     * http(s) link, BLOCK for everything else (javascript:, intent:, file:, unparseable).
     */
    fun classify(url: String, siteUrl: String): WebNavigation {
        val target = url.toHttpUrlOrNull() ?: return WebNavigation.BLOCK
        val site = siteUrl.toHttpUrlOrNull()
        return if (site != null && target.scheme == site.scheme && target.host == site.host && target.port == site.port) {
            WebNavigation.STAY
        } else {
            WebNavigation.OPEN_EXTERNALLY
        }
    }
}
