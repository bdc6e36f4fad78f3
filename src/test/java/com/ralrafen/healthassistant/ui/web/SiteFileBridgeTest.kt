/*
 * Checks, under Robolectric, that SiteFileBridge.save writes a base64 payload into the app cache
 * and hands it out as a content URI, through a chooser that wraps a send intent or, with open =
 * true, a view intent. It also checks that save refuses an unlisted MIME type and an empty payload
 * without starting anything. After each save the test idles the main looper before it reads the
 * next started activity, so any start queued there has run.
 */
package com.ralrafen.healthassistant.ui.web

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteFileBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val body = Base64.encodeToString("%PDF-1.7".toByteArray(), Base64.NO_WRAP)

    @Suppress("DEPRECATION")
    @Test
    fun saveStartsAChooserWithAFileProviderUri() {
        assertTrue(SiteFileBridge(app).save("report.pdf", "application/pdf", body, false))
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real intent under EXTRA_INTENT, and that send intent carries the
        // file's URI under EXTRA_STREAM.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        assertEquals("${app.packageName}.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/shared/report.pdf", uri.path)
        assertEquals("%PDF-1.7", File(app.cacheDir, "shared/report.pdf").readText())

        // open = true goes to a viewer of the same file.
        assertTrue(SiteFileBridge(app).save("report.pdf", "application/pdf", body, true))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes each start off the queue, so the first save's chooser is
        // already gone and this is the second save's. Its view intent must point at the same URI
        // as the send.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
    }

    @Test
    fun saveRefusesUnlistedTypesAndEmptyPayloads() {
        // A text/html type and, on the next line, an empty payload must each make save return
        // false.
        assertFalse(SiteFileBridge(app).save("a.html", "text/html", body, false))
        assertFalse(SiteFileBridge(app).save("a.pdf", "application/pdf", "", false))
        shadowOf(Looper.getMainLooper()).idle()
        // Null here shows that neither refused save started any activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
