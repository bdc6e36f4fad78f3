package com.ralrafen.healthassistant.ui.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File

/**
 * JavaScript bridge that hands a finished file from the page to the system share sheet
 * or a viewer, and delivers documents another app shared in.
 */
class SiteFileBridge(context: Context) {
    /**
     * Application context, so the bridge holds no Activity. This is also why the chooser needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /**
     * One-time delivery of a document another app shared to VitaRitmo (see [SharedInbox]).
     */
    @JavascriptInterface
    fun hasShared(): Boolean = SharedInbox.hasPending(appContext)

    /**
     * One-shot: a second call after a successful take returns null.
     */
    @JavascriptInterface
    fun takeShared(): String? = SharedInbox.take(appContext)

    /**
     * Writes [base64] into the app cache and opens the system share sheet for it
     * ([open] = false) or a viewer straight away ([open] = true). Returns false when
     * nothing was handed over (bad mime, unparseable or oversized payload, write failure).
     */
    @JavascriptInterface
    fun save(name: String?, mime: String?, base64: String?, open: Boolean): Boolean {
        val safeMime = SiteFileRules.normalMime(mime) ?: return false
        // Length is checked before decoding, so an oversized payload is refused without allocating
        // the decoded bytes. 28 Mi chars × 3/4 is about 21 MiB.
        if (base64.isNullOrEmpty() || base64.length > SiteFileRules.MAX_BASE64_CHARS) return false
        val bytes = try {
            // DEFAULT tolerates line breaks. Malformed input throws IllegalArgumentException and
            // returns false.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            // Drops files older than a day before writing the new one.
            val dir = File(appContext.cacheDir, "shared").apply { mkdirs() }
            // 86,400,000 ms is 24 hours. The file written below is created afterwards, so it is
            // never swept by this pass.
            val cutoff = System.currentTimeMillis() - 86_400_000L
            dir.listFiles()
                ?.filter { it.lastModified() < cutoff }
                ?.forEach { it.delete() }
            // An existing file with the same sanitised name is overwritten.
            val out = File(dir, SiteFileRules.safeName(name, safeMime))
            out.writeBytes(bytes)
            // The authority must match a FileProvider exposing this cache path. Otherwise
            // getUriForFile throws, and the outer catch returns false.
            val uri: Uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.files", out)
            val intent = if (open) {
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, safeMime)
            } else {
                Intent(Intent.ACTION_SEND).setType(safeMime).putExtra(Intent.EXTRA_STREAM, uri)
            }
            // The grant on the inner intent lets the chosen app read the uri. The chooser carries
            // it too.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(intent, out.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A JavaScriptInterface method runs on its own thread, not the main thread.
            main.post {
                try {
                    appContext.startActivity(chooser)
                } catch (e: ActivityNotFoundException) {
                    // Nothing installed can open it.
                }
            }
            // True only means the chooser was queued on the main thread, not that any app opened.
            true
        } catch (e: Exception) {
            false
        }
    }
}
