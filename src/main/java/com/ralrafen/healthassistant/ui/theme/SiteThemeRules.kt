package com.ralrafen.healthassistant.ui.theme

import kotlinx.serialization.json.Json

/** Validation of the theme JSON a site hands over through SiteThemeBridge. */
object SiteThemeRules {
    /** A palette color: "#" and six hex digits, e.g. "#3B5BDB". */
    val HEX = Regex("^#[0-9A-Fa-f]{6}$")

    /** The accepted values of [SiteTheme.mode]. */
    private val MODES = setOf("system", "light", "dark")

    private val json = Json

    /**
     * The theme in [raw], or null when it is missing, not the SiteTheme shape, has an unknown
     * mode or a color that is not [HEX].
     */
    fun parse(raw: String?): SiteTheme? {
        if (raw.isNullOrBlank()) return null
        val theme = try {
            json.decodeFromString(SiteTheme.serializer(), raw)
        } catch (_: Exception) {
            return null
        }
        return theme.takeIf { it.mode in MODES && it.light.isValid() && it.dark.isValid() }
    }
}
