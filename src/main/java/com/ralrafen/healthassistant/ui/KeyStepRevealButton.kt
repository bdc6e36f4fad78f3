/*
 * Flips the caller's shared revealed flag on each click and shows the matching show or hide label,
 * so the caller's state decides what is revealed.
 */
package com.ralrafen.healthassistant.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun KeyStepRevealButton(
    revealed: MutableState<Boolean>,
) {
    TextButton(onClick = { revealed.value = !revealed.value }) {
        KeyStepRevealLabel(revealed)
    }
}
