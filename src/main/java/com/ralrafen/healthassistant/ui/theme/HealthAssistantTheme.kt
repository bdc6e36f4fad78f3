/*
 * Picks the app's colors and hands them to Compose. The base is a built-in light or dark Material
 * scheme plus a small set of extra roles, and a site theme read from SiteThemeStore can override
 * them. The composable keeps the stored theme in state and re-reads it whenever its preferences
 * change, so a theme saved while the UI is showing recomposes everything under it. The site mode
 * picks light or dark, then the matching site palette is laid over the matching built-in scheme.
 * Roles the palette does not cover keep their built-in values. Extra roles travel through
 * LocalHealthAiColors, Material roles through MaterialTheme.
 */
package com.ralrafen.healthassistant.ui.theme

import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Used as is without a site theme, and as the base for the roles a site palette leaves alone, such
 * as primaryContainer and secondary.
 */
private val LightColors = lightColorScheme(
    primary = LogoGradientStart,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE3FF),
    onPrimaryContainer = Color(0xFF0F2A8A),
    secondary = LogoGradientEnd,
    onSecondary = Color.White,
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF1A1D21),
    surface = Color.White,
    onSurface = Color(0xFF1A1D21),
    surfaceVariant = Color(0xFFF0F2F5),
    onSurfaceVariant = Color(0xFF4A5058),
    outline = Color(0xFFC9CED6),
    outlineVariant = Color(0xFFE3E6EB),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9DB0FF),
    onPrimary = Color(0xFF0F2A8A),
    primaryContainer = Color(0xFF263F9E),
    onPrimaryContainer = Color(0xFFDDE3FF),
    secondary = Color(0xFF4CC38A),
    onSecondary = Color(0xFF00391F),
    background = Color(0xFF121417),
    onBackground = Color(0xFFF2F4F5),
    surface = Color(0xFF1A1D21),
    onSurface = Color(0xFFF2F4F5),
    surfaceVariant = Color(0xFF24282D),
    onSurfaceVariant = Color(0xFFC3C8CE),
    outline = Color(0xFF4A5058),
    outlineVariant = Color(0xFF2C3137),
)

/**
 * Internal rather than private because LocalHealthAiColors falls back to it outside the theme.
 */
internal val LightExtraColors = HealthAiExtraColors(
    success = LogoGradientEnd,
    successContainer = Color(0xFFD3F4E6),
    onSuccessContainer = Color(0xFF00513A),
    cardBorder = Color(0xFFE3E6EB),
    textMuted = Color(0xFF6B7280),
)

private val DarkExtraColors = HealthAiExtraColors(
    success = Color(0xFF4CC38A),
    successContainer = Color(0xFF0E3B2B),
    onSuccessContainer = Color(0xFFB6F0D3),
    cardBorder = Color(0xFF2C3137),
    textMuted = Color(0xFF9AA3A8),
)

/**
 * The app's Material 3 theme, light or dark with the system. Once a site has saved a theme in
 * [SiteThemeStore], its palette (and its mode, unless "system") replaces the built-in colors.
 */
@Composable
fun HealthAssistantTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so a new context reads the store afresh instead of keeping the old value.
    var siteTheme by remember(context) { mutableStateOf(SiteThemeStore.read(context)) }
    // A theme the site saves while the app runs is picked up at once.
    DisposableEffect(context) {
        val prefs = SiteThemeStore.prefs(context)
        // Re-reads the whole theme on a change to any key in these preferences; the key argument
        // is ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            siteTheme = SiteThemeStore.read(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Runs when the composable leaves or the context changes, so no listener outlives the
        // effect that registered it.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val theme = siteTheme
    // Example: a stored mode of "dark" on a light system gives dark = true, so DarkColors and the
    // site's dark palette are used. "system" or no stored theme follows darkTheme.
    val dark = when (theme?.mode) {
        "light" -> false
        "dark" -> true
        else -> darkTheme
    }
    val baseColors = if (dark) DarkColors else LightColors
    val baseExtra = if (dark) DarkExtraColors else LightExtraColors
    val palette = theme?.let { if (dark) it.dark else it.light }
    val colors = palette?.let { baseColors.withPalette(it) } ?: baseColors
    // Of the extra roles only cardBorder and textMuted come from the site; the success colors stay
    // built-in.
    val extra = palette?.let {
        baseExtra.copy(cardBorder = it.border.toColor(), textMuted = it.textMuted.toColor())
    } ?: baseExtra
    CompositionLocalProvider(LocalHealthAiColors provides extra) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** Maps the nine site colors onto the Material roles they stand for. */
private fun ColorScheme.withPalette(palette: SitePalette): ColorScheme = copy(
    primary = palette.accent.toColor(),
    onPrimary = palette.onAccent.toColor(),
    background = palette.bg.toColor(),
    onBackground = palette.text.toColor(),
    surface = palette.surface.toColor(),
    onSurface = palette.text.toColor(),
    surfaceVariant = palette.surfaceVariant.toColor(),
    onSurfaceVariant = palette.textSub.toColor(),
    outline = palette.border.toColor(),
    outlineVariant = palette.border.toColor(),
)

/** "#RRGGBB" (checked by [SiteThemeRules.HEX]) as an opaque color. */
private fun String.toColor(): Color = Color(0xFF000000 or substring(1).toLong(16))
