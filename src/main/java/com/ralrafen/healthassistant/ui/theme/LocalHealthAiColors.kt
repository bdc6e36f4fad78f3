package com.ralrafen.healthassistant.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Carries the extra color roles; HealthAssistantTheme provides it, and the light set stands in
 * outside the theme.
 */
val LocalHealthAiColors = staticCompositionLocalOf { LightExtraColors }
