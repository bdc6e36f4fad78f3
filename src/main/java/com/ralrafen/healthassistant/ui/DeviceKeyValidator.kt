package com.ralrafen.healthassistant.ui

/**
 * Pure client-side validator for a pasted device key. No network. It only
 * gates obviously-malformed input.
 *
 * Normalization strips ALL internal whitespace + newlines so a line-wrapped
 * or space-broken paste still forms a single token.
 */
object DeviceKeyValidator {
    const val PREFIX = "had_"
    private const val MIN_SECRET_LENGTH = 16
    // Characters allowed in the secret part after the prefix.
    private val SECRET_CHARS = Regex("^[A-Za-z0-9_-]+$")

    /**
     * Collapses pasted-key noise back to the raw token before shape checks.
     * Strips every internal space/tab/CR/LF (rejoins a line-wrapped or
     * space-broken paste into one token), plus any surrounding straight,
     * curly or guillemet quotes.
     */
    fun normalize(raw: String): String {
        val noWhitespace = raw.filterNot { it.isWhitespace() }
        // Quotes are stripped after whitespace removal, so quotes wrapped in spaces still come
        // off. Example: ` "had_abc\n def" ` becomes had_abcdef.
        return noWhitespace.trim().trim('"', '\'', '«', '»', '“', '”')
    }

    fun check(raw: String): DeviceKeyCheck {
        val key = normalize(raw)
        if (key.isEmpty()) {
            return DeviceKeyCheck.Invalid(DeviceKeyError.EMPTY)
        }
        // The prefix match is case-sensitive, so "HAD_..." is rejected as WRONG_PREFIX rather than
        // MALFORMED.
        if (!key.startsWith(PREFIX)) {
            return DeviceKeyCheck.Invalid(DeviceKeyError.WRONG_PREFIX)
        }
        val body = key.removePrefix(PREFIX)
        // The length counts only the part after the prefix. A valid key is therefore at least 20
        // characters long, and "had_" plus 15 characters fails.
        if (body.length < MIN_SECRET_LENGTH || !SECRET_CHARS.matches(body)) {
            return DeviceKeyCheck.Invalid(DeviceKeyError.MALFORMED)
        }
        return DeviceKeyCheck.Valid(key)
    }
}
