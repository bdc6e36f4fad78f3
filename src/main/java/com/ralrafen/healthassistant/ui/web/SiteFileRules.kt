package com.ralrafen.healthassistant.ui.web

import java.util.Locale

/**
 * File rules for the page-to-app bridge: which MIME types may be handed to another app,
 * the payload cap, and how file names are sanitised.
 */
object SiteFileRules {
    /**
     * Only MIME types the wrapper has agreed to hand to another app. A request outside
     * this set is dropped (returns false) instead of reaching startActivity at all.
     */
    val ALLOWED_MIME = setOf(
        "application/pdf",
        "image/jpeg",
        "image/png",
        "image/webp",
        "application/zip",
        "application/json",
        "text/csv",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    /** Base64 length cap, about 21 MB of decoded bytes. */
    const val MAX_BASE64_CHARS = 28 * 1024 * 1024

    fun normalMime(raw: String?): String? {
        // Parameters after ';' and case are dropped, so "Image/PNG; q=1" gives "image/png". Null
        // becomes "" and then null.
        val base = (raw ?: "").substringBefore(';').trim().lowercase(Locale.ROOT)
        return base.takeIf { it in ALLOWED_MIME }
    }

    /**
     * Replaces characters that are illegal on Android filesystems with '_' and clamps the
     * length. Appends "." + [mime]'s extension if the requested name lacks one.
     */
    fun safeName(raw: String?, mime: String): String {
        // Example: "a/b:c" becomes "a_b_c". Names that are empty, or only dots and spaces, become
        // "vitaritmo". The 100-char clamp comes before the extension, so results reach 105 chars.
        val base = (raw ?: "")
            .map { ch -> if (ch.isISOControl() || ch in "\\/:*?\"<>|") '_' else ch }
            .joinToString("")
            .trim()
            .trim('.', ' ')
            .take(100)
            .ifEmpty { "vitaritmo" }
        val ext = when (mime) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            "application/zip" -> "zip"
            "text/csv" -> "csv"
            "application/json" -> "json"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
            else -> "bin"
        }
        // The check ignores case, so "Scan.PDF" stays as is. "x.jpeg" with image/jpeg becomes
        // "x.jpeg.jpg".
        return if (base.lowercase(Locale.ROOT).endsWith(".$ext")) base else "$base.$ext"
    }
}
