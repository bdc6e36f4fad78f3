/*
 * Shows a scrollable page explaining health data access: a title, a card with two heading-and-body
 * pairs, and a close button, all from string resources. The activity only hosts it inside the app
 * theme and hands in finish() as the close callback, so pressing the button ends the activity.
 * RationaleScreen holds no state of its own, and onClose runs only when the button is pressed.
 */
package com.ralrafen.healthassistant.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.theme.HealthAssistantTheme

/**
 * Screen explaining why the app needs access to health data.
 * Closing it finishes the activity.
 */
class PermissionsRationaleActivity : ComponentActivity() {
    /**
     * Builds the whole UI on creation; nothing is read from the intent or from savedInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on before setContent so the content can draw behind the system
        // bars; the Scaffold's innerPadding then keeps the text clear of them.
        enableEdgeToEdge()
        setContent {
            HealthAssistantTheme {
                // Passing finish() as a lambda keeps RationaleScreen free of any Activity
                // reference, so it can be shown from any host that supplies its own close action.
                RationaleScreen(onClose = { finish() })
            }
        }
    }
}

@Composable
fun RationaleScreen(onClose: () -> Unit) {
    // In the Column below, innerPadding is applied before verticalScroll, so the scrolling area
    // stays inside the bar insets, while the 20/16 dp padding applied after it scrolls together
    // with the content.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The page title uses the background colours, while the texts inside the card use the
            // surface colours to match the card's container.
            Text(
                text = stringResource(R.string.rationale_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground,
            )

            // The headings and bodies sit together in one card, spaced 8 dp apart, tighter than the
            // 16 dp between the outer items.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each title in the card is followed directly by its body, so the pairs read
                    // as two short sections separated only by the 8 dp spacing.
                    Text(
                        text = stringResource(R.string.rationale_what_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.rationale_what_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.rationale_how_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.rationale_how_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            // The button is the last item in the scrolling column, so on a short screen it appears
            // only after scrolling past the card.
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.rationale_close))
            }
        }
    }
}
