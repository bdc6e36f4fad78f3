/*
 * Drives the TodayWebScreen composable inside a Robolectric ComponentActivity and inspects its
 * WebView through Robolectric's shadow. The checks cover the first load and how the screen's
 * WebViewClient routes links: same-site links load in place, javascript links are dropped and
 * other web links go out as an ACTION_VIEW intent. They also cover a back press reaching the
 * WebView's history and an error panel that a retry clears. A second case checks that with no site
 * URL no WebView is made and the sync button calls onOpenSync.
 */
package com.ralrafen.healthassistant.ui.web

import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.TodayWebScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayWebScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test builds its own activity the first time it
     * uses this one.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /** Lets a click's ripple finish, so no frame is left pending for the next test. */
    @After
    fun tearDown() = compose.waitForIdle()

    /**
     * Searches the decor view's tree depth first and gives null when the screen has made no
     * WebView.
     */
    private fun webView(): WebView? = findWebView(activity.window.decorView)

    @Test
    fun todayLoadsTheSiteKeepsItsLinksSendsOthersOutAndRetriesAfterAnError() {
        activity.setContent { TodayWebScreen(siteUrl = "https://health.example.com/", visible = true, onOpenSync = {}) }
        compose.waitForIdle()
        val web = webView()!!
        assertEquals("https://health.example.com/", shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // False means the WebView loads the same-site link itself, and true means the client took
        // the link over.
        assertFalse(client.shouldOverrideUrlLoading(web, linkTo("https://health.example.com/week")))
        // The javascript link is taken over but nothing is started, which the next line confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, linkTo("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A link to another host is taken over and started as an external view intent, read back
        // just below.
        assertTrue(client.shouldOverrideUrlLoading(web, linkTo("https://docs.example.org/help")))
        val out = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://docs.example.org/help", out.dataString)

        // Back steps through the site's own history.
        shadowOf(web).setCanGoBack(true)
        // The shadow reports that the WebView can go back and the client is told of a history
        // change. Once compose settles, one back press should reach goBack exactly once.
        client.doUpdateVisitedHistory(web, "https://health.example.com/week", false)
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // A host-lookup failure for the site's own URL should bring up the error title, and
        // tapping retry should make it go away.
        client.onReceivedError(web, linkTo("https://health.example.com/"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        compose.onNodeWithText(activity.getString(R.string.web_error_title)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.web_retry)).performClick()
        compose.onNodeWithText(activity.getString(R.string.web_error_title)).assertDoesNotExist()
    }

    @Test
    fun withoutASiteTodayOffersSync() {
        var openedSync = false
        // With a null site URL the screen shows the no-site message, and its button must call the
        // onOpenSync lambda given here.
        activity.setContent { TodayWebScreen(siteUrl = null, visible = true, onOpenSync = { openedSync = true }) }
        compose.onNodeWithText(activity.getString(R.string.web_no_site_title)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.web_open_sync)).performClick()
        assertTrue(openedSync)
        // No WebView exists anywhere under the decor view in this case.
        assertNull(webView())
    }
}
