/*
 * Covers BackendUrlValidator. Normalization trims the input, lower-cases the host, collapses
 * repeated slashes and drops a trailing slash while keeping the path. The batch endpoint is
 * appended under the base path. Each refused URL form throws an IllegalArgumentException, and the
 * tests compare its message verbatim because the UI depends on the exact wording.
 */
package com.ralrafen.healthassistant.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BackendUrlValidatorTest {
    /**
     * Under the production policy this flag is false, as the plain-http rejection below shows.
     */
    private val https = NetworkPolicy.PRODUCTION.allowHttp

    @Test
    fun normalizesAndKeepsThePath() {
        assertEquals("https://example.org", BackendUrlValidator.normalizeAndValidate(" https://Example.org/ ", https))
        assertEquals(
            "https://example.org/health/assistant",
            BackendUrlValidator.normalizeAndValidate("https://example.org//health/assistant/", https),
        )
        // The endpoint path is appended after the base path, not in place of it.
        assertEquals(
            "https://example.org/base/api/providers/health-connect/batch",
            BackendUrlValidator.buildBatchEndpoint(BackendUrlValidator.validateAndParse("https://example.org/base")).toString(),
        )
    }

    @Test
    fun rejectsWhatTheReleaseBuildMustNotSendTo() {
        // Returns the message of the expected IllegalArgumentException, failing if none is thrown.
        fun reason(url: String, allowHttp: Boolean = https) =
            assertThrows(IllegalArgumentException::class.java) {
                BackendUrlValidator.normalizeAndValidate(url, allowHttp)
            }.message

        // The UI keys UrlError.INSECURE_HTTP on this wording.
        assertEquals("Insecure HTTP is forbidden. Use HTTPS.", reason("http://example.org"))
        assertEquals("http://example.org", BackendUrlValidator.normalizeAndValidate("http://example.org", allowHttp = true))
        assertEquals("Backend URL cannot be empty", reason("  "))
        // A scheme other than http or https fails as a syntax error, not as an insecure one.
        assertEquals("Invalid URL syntax", reason("ftp://example.org"))
        assertEquals("URL credentials (userinfo) are forbidden", reason("https://me:pw@example.org"))
        assertEquals("Query parameters are forbidden in backend base URL", reason("https://example.org/?a=1"))
        assertEquals("Fragment identifier is forbidden in backend base URL", reason("https://example.org/#top"))
    }
}
