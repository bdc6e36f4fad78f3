package com.ralrafen.healthassistant.ui

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.web.SharedInbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Share target for a single ACTION_SEND of a content URI.
 *
 * It owns no UI: it hands the shared content to [SharedInbox] off the main
 * thread, then either brings [MainActivity] forward or shows a toast for the
 * rejection, and finishes.
 */
class ShareReceiverActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = sharedUri(intent)
        if (uri == null) {
            finish(); return
        }
        // Read on the main thread and used only as a fallback when the provider reports no MIME
        // type for the URI.
        val declaredType = intent.type
        lifecycleScope.launch {
            // The provider query and SharedInbox.put may block, so both run on the IO dispatcher,
            // off the main thread.
            val result = withContext(Dispatchers.IO) {
                val type = contentResolver.getType(uri) ?: declaredType
                SharedInbox.put(this@ShareReceiverActivity, uri, type, displayName(uri))
            }
            when (result) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of
                // stacking a second one on top.
                SharedInbox.Result.Accepted -> startActivity(
                    Intent(this@ShareReceiverActivity, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                )
                SharedInbox.Result.TooLarge -> toast(R.string.share_too_large)
                SharedInbox.Result.Unsupported -> toast(R.string.share_unsupported)
                SharedInbox.Result.Failed -> toast(R.string.share_failed)
            }
            // Runs after every result, rejections included, so this activity never stays on
            // screen.
            finish()
        }
    }

    private fun toast(res: Int) {
        Toast.makeText(applicationContext, res, Toast.LENGTH_LONG).show()
    }

    /** Returns the shared content URI for a single ACTION_SEND, or null. URIs
     *  from this app's own `.files` authority are never accepted. */
    private fun sharedUri(i: Intent?): Uri? {
        if (i == null || i.action != Intent.ACTION_SEND) return null
        // API 33+ uses the typed lookup. Older versions cast the untyped extra, so a non-Uri extra
        // becomes null.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        if (uri.authority == "$packageName.files") return null
        return uri
    }

    /** Best-effort original file name from the content provider; null when it
     *  cannot be read. */
    internal fun displayName(uri: Uri): String? = try {
        // An empty cursor gives null. Any provider exception is also turned into null.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (_: Exception) { null }
}
