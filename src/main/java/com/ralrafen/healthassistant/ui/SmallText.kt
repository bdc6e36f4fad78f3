/*
 * Draws a line of small body text in the theme's muted color, for notes that sit below the main
 * content.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralrafen.healthassistant.ui.theme.HealthAiTheme

/** A secondary note in small muted text. */
@Composable
internal fun SmallText(text: String) {
    Text(text, color = HealthAiTheme.colors.textMuted, style = MaterialTheme.typography.bodySmall)
}
