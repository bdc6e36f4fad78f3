package com.ralrafen.healthassistant.ui.theme

import android.content.Context
import android.content.SharedPreferences

/** Keeps the last theme a site applied, so the app's own theme follows it across restarts. */
object SiteThemeStore {
    private const val NAME = "site_theme"
    private const val KEY_THEME = "theme_json"

    /** Stores [json] when it is a valid theme; anything else is ignored. */
    fun save(context: Context, json: String?) {
        if (SiteThemeRules.parse(json) == null) return
        prefs(context).edit().putString(KEY_THEME, json).apply()
    }

    /** The saved theme, or null while the site has given none. */
    fun read(context: Context): SiteTheme? =
        SiteThemeRules.parse(prefs(context).getString(KEY_THEME, null))

    /** The preferences holding the theme; the theme listens to them for changes. */
    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
