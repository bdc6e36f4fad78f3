package com.ralrafen.healthassistant.ui.web

import kotlin.text.Charsets
import kotlin.text.substringAfterLast

/**
 * Rules for documents other apps share into the app: which types are accepted, the size
 * cap, and a check of the file's leading bytes.
 */
object SharedInboxRules {
    /** Documents only. */
    val ACCEPTED_MIME = setOf("application/pdf", "image/jpeg", "image/png", "image/webp")

    /** 10 MB cap, enforced while reading, not by trusting the provider's size hint. */
    const val MAX_BYTES: Long = 10L * 1024 * 1024

    /** Resolves the MIME to trust: the declared one, else the extension (some senders omit it). */
    fun acceptedMime(declared: String?, name: String?): String? {
        // The declared type first passes SiteFileRules' wider list, so "application/PDF;
        // charset=x" becomes "application/pdf".
        val fromDeclared = SiteFileRules.normalMime(declared)
        // A declared zip or csv is in that list but not accepted here, so it falls through to the
        // extension.
        if (fromDeclared != null && fromDeclared in ACCEPTED_MIME) return fromDeclared
        // Only the text after the last dot counts, case-insensitive. "Scan.PDF" gives "pdf"; a
        // name without a dot gives "" and null.
        return when (name.orEmpty().substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> null
        }
    }

    /**
     * Verifies the file's own bytes, not just what the sender declared - a spoofed
     * Content-Type alone is not enough to land a file in the importer.
     */
    fun looksLike(mime: String, head: ByteArray): Boolean = when (mime) {
        "application/pdf" ->
            head.size >= 5 && String(head, 0, 5, Charsets.US_ASCII) == "%PDF-"
        "image/jpeg" ->
            head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte()
        "image/png" ->
            head.size >= 4 && head[0] == 0x89.toByte() && head[1] == 0x50.toByte() &&
                head[2] == 0x4E.toByte() && head[3] == 0x47.toByte()
        "image/webp" ->
            head.size >= 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(head, 8, 4, Charsets.US_ASCII) == "WEBP"
        else -> false
    }
}
