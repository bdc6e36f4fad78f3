package com.ralrafen.healthassistant.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.ralrafen.healthassistant.ui.theme.HealthAiTheme

/** One monospace diagnostics row; without a color it uses the muted text color. */
@Composable
internal fun MonoLine(text: String, color: Color = Color.Unspecified) {
    Text(
        text,
        color = if (color == Color.Unspecified) HealthAiTheme.colors.textMuted else color,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}
