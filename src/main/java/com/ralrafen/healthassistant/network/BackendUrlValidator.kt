package com.ralrafen.healthassistant.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Validates and normalizes a backend base URL.
 *
 * Rules:
 * - Must be valid URL syntax
 * - Scheme must be `https` (`http` only when allowed)
 * - No embedded credentials (username/password must be empty)
 * - No query string or fragment
 * - Host must not be empty
 * - Non-empty path segments are preserved (e.g. /healthassistant/)
 *
 * Throws [IllegalArgumentException] on any validation failure with a
 * human-readable reason.
 */
object BackendUrlValidator {

    /**
     * Validates [url] and returns the parsed [HttpUrl] on success.
     * Throws [IllegalArgumentException] on validation failure.
     */
    fun validateAndParse(url: String, allowHttp: Boolean = false): HttpUrl {
        val trimmed = url.trim()

        require(trimmed.isNotEmpty()) { "Backend URL cannot be empty" }

        // toHttpUrlOrNull returns null for text it cannot parse, including schemes other than http
        // and https.
        val parsed = trimmed.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid URL syntax")

        require(parsed.scheme == "https" || parsed.scheme == "http") {
            "URL scheme must be HTTP or HTTPS"
        }
        require(parsed.scheme == "https" || allowHttp) { "Insecure HTTP is forbidden. Use HTTPS." }
        require(parsed.username.isEmpty() && parsed.password.isEmpty()) {
            "URL credentials (userinfo) are forbidden"
        }
        require(parsed.query == null) {
            "Query parameters are forbidden in backend base URL"
        }
        require(parsed.fragment == null) {
            "Fragment identifier is forbidden in backend base URL"
        }
        require(parsed.host.isNotEmpty()) {
            "Invalid URL: missing host"
        }

        // Preserve the configured path, dropping empty segments
        val builder = parsed.newBuilder()
        val cleanedSegments = parsed.pathSegments.filter { it.isNotEmpty() }
        builder.encodedPath("/")
        for (segment in cleanedSegments) {
            builder.addPathSegment(segment)
        }

        return builder.build()
    }

    /**
     * Returns a normalized base URL string with path preserved and without a trailing slash.
     */
    fun normalizeAndValidate(url: String, allowHttp: Boolean = false): String {
        val parsed = validateAndParse(url, allowHttp)
        val normalized = parsed.toString()
        return if (normalized.endsWith("/") && parsed.encodedPath == "/") {
            // Root path: strip trailing slash
            normalized.dropLast(1)
        } else if (normalized.endsWith("/")) {
            // Non-root: strip trailing slash for cleaner storage
            normalized.dropLast(1)
        } else {
            normalized
        }
    }

    /**
     * Derives the batch ingestion endpoint URL from a validated base URL.
     * e.g. "https://api.example.com/" -> "https://api.example.com/api/providers/health-connect/batch"
     */
    fun buildBatchEndpoint(baseUrl: HttpUrl): HttpUrl {
        return baseUrl.newBuilder()
            .addPathSegment("api")
            .addPathSegment("providers")
            .addPathSegment("health-connect")
            .addPathSegment("batch")
            .build()
    }
}
