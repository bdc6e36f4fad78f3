/*
 * Pins down WebOriginPolicy's two pure functions. siteUrl takes the configured server, falls back
 * to the default when that is empty or not a URL, and gives null when neither works. classify
 * compares a URL's scheme, host and port with the site's to decide whether it stays, opens
 * externally or is blocked.
 */
package com.ralrafen.healthassistant.ui.web

import com.ralrafen.healthassistant.ui.WebNavigation
import com.ralrafen.healthassistant.ui.WebOriginPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebOriginPolicyTest {

    @Test
    fun siteIsTheConfiguredServerElseTheDefault() {
        assertEquals("https://health.example.com/", WebOriginPolicy.siteUrl("https://health.example.com", "https://default.example"))
        assertEquals("https://default.example/", WebOriginPolicy.siteUrl("", "https://default.example"))
        assertEquals("https://default.example/", WebOriginPolicy.siteUrl("not a url", "https://default.example"))
        // A null configured server and an empty default leave no site at all.
        assertNull(WebOriginPolicy.siteUrl(null, ""))
    }

    @Test
    fun classifyStaysOnTheSiteOriginOpensOtherWebLinksAndBlocksTheRest() {
        val site = "https://health.example.com/"
        // Only the origin counts, so a different path and query on the same origin still stay.
        assertEquals(WebNavigation.STAY, WebOriginPolicy.classify("https://health.example.com/today?d=1", site))
        // Another scheme, host or port is another origin.
        assertEquals(WebNavigation.OPEN_EXTERNALLY, WebOriginPolicy.classify("http://health.example.com/", site))
        assertEquals(WebNavigation.OPEN_EXTERNALLY, WebOriginPolicy.classify("https://health.example.com:8443/", site))
        assertEquals(WebNavigation.OPEN_EXTERNALLY, WebOriginPolicy.classify("https://docs.example.org/a", site))
        // The javascript, intent and file schemes are blocked outright, not opened externally.
        assertEquals(WebNavigation.BLOCK, WebOriginPolicy.classify("javascript:alert(1)", site))
        assertEquals(WebNavigation.BLOCK, WebOriginPolicy.classify("intent://x#Intent;end", site))
        assertEquals(WebNavigation.BLOCK, WebOriginPolicy.classify("file:///sdcard/a.pdf", site))
    }
}
