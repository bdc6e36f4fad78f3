/*
 * Checks SiteThemeRules.parse against JSON themes built by two helpers, one for a single palette
 * and one for the whole theme with light and dark palettes and an optional mode. It also checks
 * that SiteThemeBridge.apply recolors HealthAssistantTheme in a screen already showing and in a
 * screen created afterwards. Colors are read by composing HealthAssistantTheme into a plain
 * ComponentActivity and copying theme values into local variables. idle() must run after each
 * apply before those variables are read.
 */
package com.ralrafen.healthassistant.ui.theme

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application replaces the app's own, so only the theme code and its storage take part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteThemeTest {

    /**
     * A palette with nine colour fields; only the accent and background vary between calls.
     */
    private fun palette(accent: String, bg: String = "#FFFFFF") =
        """{"accent":"$accent","onAccent":"#FFFFFF","bg":"$bg","surface":"#FFFFFF","surfaceVariant":"#EEEEEE",""" +
            """"border":"#DDDDDD","text":"#111111","textSub":"#333333","textMuted":"#777777"}"""

    /**
     * A missing mode leaves the key out entirely. The dark palette always has accent #445566 on a
     * black background.
     */
    private fun theme(mode: String?, accent: String = "#112233") =
        "{" + (mode?.let { "\"mode\":\"$it\"," } ?: "") +
            "\"light\":${palette(accent)},\"dark\":${palette("#445566", "#000000")}}"

    /**
     * Hands the state written outside composition to Compose, as its test rule does, then runs the
     * main looper: an earlier test's looper reset can drop the notice Compose posts for itself.
     */
    private fun idle() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun parseReadsModesAndRefusesMalformedThemes() {
        val parsed = SiteThemeRules.parse(theme("dark"))!!
        assertEquals("dark", parsed.mode)
        assertEquals("#445566", parsed.dark.accent)
        // A missing mode follows the system.
        assertEquals("system", SiteThemeRules.parse(theme(null))?.mode)

        assertNull(SiteThemeRules.parse(null))
        assertNull(SiteThemeRules.parse("not json"))
        // Refused for an unknown mode, a five-digit hex, a colour name and a missing dark palette.
        assertNull(SiteThemeRules.parse(theme("sepia")))
        assertNull(SiteThemeRules.parse(theme("light", accent = "#12345")))
        assertNull(SiteThemeRules.parse(theme("light", accent = "red")))
        assertNull(SiteThemeRules.parse("""{"mode":"light","light":${palette("#112233")}}"""))
    }

    @Test
    fun appliedThemeColorsTheAppThemeAndMalformedOneIsRefused() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var primary = Color.Unspecified
        var muted = Color.Unspecified
        // Each recomposition copies the current theme colours out, so the variables show what the
        // screen last drew.
        activity.setContent {
            HealthAssistantTheme {
                primary = MaterialTheme.colorScheme.primary
                muted = HealthAiTheme.colors.textMuted
            }
        }
        idle()
        // The colour before any site theme is applied, kept to show that a refused theme changes
        // nothing.
        val builtIn = primary

        val bridge = SiteThemeBridge(activity)
        // The accent is not valid hex, so apply returns false.
        assertFalse(bridge.apply(theme("light", accent = "#GG0000")))
        idle()
        assertEquals(builtIn, primary)

        // Saved while the screen shows: the theme follows at once.
        assertTrue(bridge.apply(theme("light")))
        idle()
        // The accent becomes primary and textMuted becomes the muted colour, each with full alpha
        // added.
        assertEquals(Color(0xFF112233), primary)
        assertEquals(Color(0xFF777777), muted)

        // A new screen (as after a restart) reads the stored theme, here in its dark mode.
        assertTrue(bridge.apply(theme("dark")))
        idle()
        // A second activity composes from scratch, so its primary comes from the stored dark theme
        // and not from the first screen's state.
        val next = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var nextPrimary = Color.Unspecified
        next.setContent { HealthAssistantTheme { nextPrimary = MaterialTheme.colorScheme.primary } }
        idle()
        assertEquals(Color(0xFF445566), nextPrimary)
    }
}
