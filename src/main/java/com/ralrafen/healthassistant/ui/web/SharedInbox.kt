package com.ralrafen.healthassistant.ui.web

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * One-shot drop box for documents another app shared to VitaRitmo.
 *
 * The file waits app-internal until the WebView's JavaScript asks for it through the
 * bridge. Only one pending share at a time: a new arrival replaces the previous one.
 */
object SharedInbox {
    private const val DIR = "incoming"
    private const val DATA = "shared.bin"
    private const val META = "shared.json"

    sealed class Result {
        object Accepted : Result()
        object Unsupported : Result()
        object TooLarge : Result()
        object Failed : Result()
    }

    private val _version = MutableStateFlow(0)
    /** Bumps whenever a share lands. */
    val version: StateFlow<Int> = _version

    private fun dir(context: Context) = File(context.applicationContext.cacheDir, DIR)

    /**
     * Reads the shared stream (capped at 10 MB), validating both the declared MIME and the
     * file's own magic bytes - a spoofed Content-Type alone is not enough. Only ONE pending
     * share is kept: a new arrival replaces the previous one.
     */
    fun put(context: Context, uri: Uri, declaredMime: String?, displayName: String?): Result {
        val mime = SharedInboxRules.acceptedMime(declaredMime, displayName) ?: return Result.Unsupported
        return try {
            val d = dir(context)
            d.mkdirs()
            // Streams into a ".part" file first, so a rejected or failed read never sits under the
            // committed name that hasPending and take look for.
            val part = File(d, "$DATA.part")
            val head = ByteArray(16)
            var headFilled = 0
            var total = 0L
            val input = context.contentResolver.openInputStream(uri) ?: return Result.Failed
            input.use { inp ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        // Only the first 16 bytes are kept for the signature check. That covers
                        // the longest one checked, WebP at 12 bytes.
                        if (headFilled < head.size) {
                            val take = minOf(n, head.size - headFilled)
                            System.arraycopy(buf, 0, head, headFilled, take)
                            headFilled += take
                        }
                        total += n
                        // The size is checked before writing, so no more than MAX_BYTES reach
                        // disk. A stream of exactly MAX_BYTES is accepted.
                        if (total > SharedInboxRules.MAX_BYTES) {
                            out.close()
                            part.delete()
                            return Result.TooLarge
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
            // Validate the FILE's bytes, not just the declared MIME before committing it.
            if (!SharedInboxRules.looksLike(mime, head.copyOf(headFilled))) {
                part.delete()
                return Result.Unsupported
            }
            val data = File(d, DATA)
            // Clears the previous share so only one stays pending.
            data.delete()
            if (!part.renameTo(data)) return Result.Failed
            // hasPending needs both files, so the share only counts once META exists.
            File(d, META).writeText(
                JSONObject()
                    .put("name", SiteFileRules.safeName(displayName, mime))
                    .put("mime", mime)
                    .toString()
            )
            // Bumped only after both files are in place, so observers reacting to version find
            // them.
            _version.value = _version.value + 1
            Result.Accepted
        } catch (e: Exception) {
            // Any provider or I/O failure, SecurityException included, becomes Failed. A leftover
            // ".part" file is overwritten by the next put.
            Result.Failed
        }
    }

    fun hasPending(context: Context): Boolean =
        File(dir(context), DATA).isFile && File(dir(context), META).isFile

    /**
     * Hands over the pending file as JSON `{name,mime,base64}`. Consumption is one-shot:
     * the file is deleted whether or not it could be read.
     */
    fun take(context: Context): String? {
        val d = dir(context)
        val data = File(d, DATA)
        val meta = File(d, META)
        // With either file absent this returns null and deletes nothing.
        if (!data.isFile || !meta.isFile) return null
        return try {
            // A missing name falls back to "document" and a missing mime to "".
            val m = JSONObject(meta.readText())
            JSONObject()
                .put("name", m.optString("name", "document"))
                .put("mime", m.optString("mime"))
                .put("base64", Base64.encodeToString(data.readBytes(), Base64.NO_WRAP))
                .toString()
        } catch (e: Exception) {
            // Unparseable metadata or an unreadable file also yields null. The finally block still
            // deletes both files.
            null
        } finally {
            // One-shot: gone whether or not it was readable.
            data.delete()
            meta.delete()
        }
    }
}
