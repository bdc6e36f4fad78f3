/*
 * Shares files into ShareReceiverActivity as ACTION_SEND intents with a registered content stream,
 * then checks what happens. An accepted PDF opens MainActivity, raises the SharedInbox version by
 * one and can be taken from SiteFileBridge exactly once as JSON with its MIME type and Base64
 * bytes. A non-PDF type, or bytes that do not begin like a PDF, is refused with a toast, and no
 * activity starts. The share helper runs the main looper until the receiving activity finishes.
 */
package com.ralrafen.healthassistant.ui.web

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.MainActivity
import com.ralrafen.healthassistant.ui.ShareReceiverActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SharedDocumentTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The bytes begin with the standard PDF header; the spoofed file below lacks it.
     */
    private val pdf = "%PDF-1.7\n1 0 obj\n".toByteArray()

    /** Sends [bytes] to ShareReceiverActivity as ACTION_SEND of [mime] and waits until it finishes. */
    private fun share(name: String, mime: String, bytes: ByteArray) {
        val uri = Uri.parse("content://com.example.files/$name")
        // Robolectric's content resolver serves these bytes for the URI, much as a sharing app's
        // provider would.
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // Polls for up to ten seconds, idling the main looper so the activity's reading can
        // finish.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Finishing is expected whether the share is accepted or refused.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedPdfBringsMainActivityAndIsTakenOnce() {
        val before = SharedInbox.version.value
        share("scan.pdf", "application/pdf", pdf)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // One accepted share raises the version by exactly one from its value before.
        assertEquals(before + 1, SharedInbox.version.value)

        val bridge = SiteFileBridge(app)
        assertTrue(bridge.hasShared())
        // The JSON carries the MIME type and the file's bytes in Base64; decoding them gives back
        // the original bytes.
        val taken = JSONObject(bridge.takeShared()!!)
        assertEquals("application/pdf", taken.getString("mime"))
        assertEquals(String(pdf), String(Base64.decode(taken.getString("base64"), Base64.DEFAULT)))
        // Taking empties the inbox, so hasShared turns false and a second take returns null.
        assertFalse(bridge.hasShared())
        assertNull(bridge.takeShared())
    }

    @Test
    fun unsupportedOrSpoofedFilesAreRefusedWithAToast() {
        share("notes.txt", "text/plain", "hello".toByteArray())
        // A text/plain share is refused by its declared type alone.
        assertEquals(app.getString(R.string.share_unsupported), ShadowToast.getTextOfLatestToast())
        // Declared a PDF, but its bytes are not one.
        share("fake.pdf", "application/pdf", "hello world".toByteArray())
        // Two toasts, one for each refusal. No activity was started by either share, and nothing
        // is held for the bridge.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(SiteFileBridge(app).hasShared())
    }
}
