/*
 * Exposes the extra colors provided through LocalHealthAiColors to composables.
 */
package com.ralrafen.healthassistant.ui.theme

import androidx.compose.runtime.Composable

object HealthAiTheme {
    val colors: HealthAiExtraColors
        @Composable get() = LocalHealthAiColors.current
}
