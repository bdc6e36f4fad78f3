/*
 * Holds extra theme colors for success states, card borders and muted text.
 */
package com.ralrafen.healthassistant.ui.theme

import androidx.compose.ui.graphics.Color

data class HealthAiExtraColors(
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val cardBorder: Color,
    val textMuted: Color
)
