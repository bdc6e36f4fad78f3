/*
 * Builds the app's top-level screen: a scaffold whose two-item bottom bar switches between a Today
 * web screen and a Sync screen supplied by the caller. The choice is held as an enum name in
 * saveable state. It stays null until the UI state is loaded, then comes from ShellNavigation's
 * start destination. After that, new shares from SharedInbox, Back on Sync, bar taps and the web
 * screen's own request all rewrite that same value. Once Today has been shown, its web screen
 * stays composed beneath Sync, and the bar badges Sync while setup is incomplete.
 */
package com.ralrafen.healthassistant.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.theme.HealthAiTheme
import com.ralrafen.healthassistant.ui.web.SharedInbox

/**
 * siteUrl goes unchanged to TodayWebScreen. syncContent gets the modifier it should apply and is
 * composed only while Sync is selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppShell(
    state: MainUiState,
    siteUrl: String?,
    syncContent: @Composable (Modifier) -> Unit
) {
    // Null means no destination is chosen yet. While it is null, the bottom bar and both screens
    // are skipped and the Scaffold shows only its background.
    var selectedName by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    LaunchedEffect(
        state.isLoaded
    ) {
        // Only an empty selection is filled here, so a name restored after recreation is kept
        // rather than reset to the start destination.
        if (
            state.isLoaded &&
            selectedName == null
        ) {
            // The key is isLoaded, so this runs once at start and again only when loading state
            // flips. Nothing is chosen before loading completes.
            selectedName = (ShellNavigation.startDestination(state)).name
        }
    }
    // A stored name that matches no entry yields null, which hides everything just like the
    // unloaded state.
    val destination =
        selectedName?.let { name ->
            AppDestination.entries.firstOrNull { it.name == name }
        }
    // Each new share counted by SharedInbox switches to Today once the state is loaded, also while
    // the app is already running.
    val sharedVersion by SharedInbox.version
        .collectAsState()
    // The share last acted on survives recreation, so a restored selection is not replaced by a
    // share that was already shown.
    var handledSharedVersion by rememberSaveable {
        // Starts at zero, matching the "no share yet" value, so an app opened without a share
        // never jumps to Today.
        mutableStateOf(0)
    }
    LaunchedEffect(sharedVersion, state.isLoaded) {
        // Zero means no share has arrived yet. Each increment changes the key and reruns this, so
        // every new share selects Today even if Today is already shown.
        if (sharedVersion > 0 && sharedVersion != handledSharedVersion && state.isLoaded) {
            // The version is recorded before selecting Today. A later rerun caused only by
            // isLoaded, with the same version, therefore leaves the user's current choice alone.
            // For example, with version 3 handled and Sync chosen, the screen stays on Sync.
            handledSharedVersion = sharedVersion
            selectedName =
                AppDestination.TODAY.name
        }
    }
    // Set the first time Today is selected and never cleared here. It decides whether the web
    // screen stays alive under Sync and whether Back on Sync is intercepted.
    var webOpened by rememberSaveable {
        mutableStateOf(false)
    }
    LaunchedEffect(
        destination
    ) {
        if (
            destination ==
            AppDestination.TODAY
        ) {
            // Restored by rememberSaveable, so a web screen opened before recreation is composed
            // again under Sync right away.
            webOpened = true
        }
    }
    // Back from Sync returns to Today instead of leaving the app. Only armed while Sync is
    // selected and the web screen has been opened before.
    val showSync =
        destination ==
            AppDestination.SYNC &&
            webOpened
    // When disabled, for instance when Sync was the start destination and Today was never shown,
    // Back falls through to the default handler.
    BackHandler(
        enabled = showSync
    ) {
        selectedName =
            AppDestination.TODAY.name
    }
    // Read once here and used as the Scaffold's container color behind both screens.
    val shellBackground =
        MaterialTheme.colorScheme
            .background
    Scaffold(
        bottomBar = {
            if (destination != null) {
                // Sync is flagged whenever ShellNavigation reports setup as not complete,
                // whichever tab is selected.
                val attention =
                    !ShellNavigation
                        .isSetupComplete(
                            state
                        )
                ShellNavigationBar(
                    selected =
                        destination,
                    syncNeedsAttention =
                        attention,
                    onSelect = {
                        selectedName =
                            it.name
                    }
                )
            }
        },
        containerColor =
            shellBackground
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    innerPadding
                )
                .consumeWindowInsets(
                    innerPadding
                )
        ) {
            // Once Today has been opened, the web screen stays composed while Sync is shown,
            // just not interactive.
            if (
                destination ==
                AppDestination.TODAY ||
                (webOpened &&
                    destination != null)
            ) {
                // onOpenSync lets the web screen move the shell to Sync through the same
                // selectedName that the bar uses.
                TodayWebScreen(
                    siteUrl =
                        siteUrl,
                    visible =
                        destination ==
                            AppDestination
                                .TODAY,
                    onOpenSync = {
                        selectedName =
                            AppDestination
                                .SYNC
                                .name
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding()
                )
            }
            // Drawn after the web screen in the same Box, so the Sync content sits on top of it
            // when both are composed.
            if (
                destination ==
                AppDestination.SYNC
            ) {
                syncContent(
                    Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Stateless: it reports taps through onSelect and shows whatever selection the caller passes in,
 * so tapping the current item just sets the same name again.
 */
@Composable
private fun ShellNavigationBar(
    selected: AppDestination,
    syncNeedsAttention: Boolean,
    onSelect: (AppDestination) -> Unit
) {
    // One colors object serves both items, so selected and unselected styling matches across Today
    // and Sync.
    val itemColors =
        NavigationBarItemDefaults
            .colors(
                selectedIconColor =
                    MaterialTheme
                        .colorScheme
                        .primary,
                selectedTextColor =
                    MaterialTheme
                        .colorScheme
                        .primary,
                indicatorColor =
                    MaterialTheme
                        .colorScheme
                        .primaryContainer,
                unselectedIconColor =
                    HealthAiTheme
                        .colors
                        .textMuted,
                unselectedTextColor =
                    HealthAiTheme
                        .colors
                        .textMuted
            )
    // The divider sits directly above the bar. Zero tonal elevation keeps the bar at the plain
    // surface color instead of an elevation tint.
    Column {
        HorizontalDivider(
            color =
                HealthAiTheme
                    .colors
                    .cardBorder
        )
        NavigationBar(
            containerColor =
                MaterialTheme
                    .colorScheme
                    .surface,
            tonalElevation =
                0.dp
        ) {
            NavigationBarItem(
                selected =
                    selected ==
                        AppDestination.TODAY,
                onClick = {
                    onSelect(
                        AppDestination.TODAY
                    )
                },
                icon = {
                    Icon(
                        Icons.Filled.Home,
                        contentDescription =
                            null
                    )
                },
                label = {
                    Text(
                        stringResource(
                            R.string
                                .nav_today
                        )
                    )
                },
                colors = itemColors
            )
            // Resolved on every composition, but used only when the badge is shown.
            val description =
                stringResource(
                    R.string
                        .nav_sync_attention
                )
            // Selected exactly when the caller's destination is SYNC; Today's item uses the same
            // rule.
            NavigationBarItem(
                selected =
                    selected ==
                        AppDestination.SYNC,
                onClick = {
                    onSelect(
                        AppDestination.SYNC
                    )
                },
                icon = {
                    if (syncNeedsAttention) {
                        // The badge appears only while setup needs attention, and then the icon
                        // carries a spoken description of that state.
                        BadgedBox(
                            badge = {
                                Badge()
                            }
                        ) {
                            Icon(
                                Icons.Filled
                                    .Refresh,
                                contentDescription =
                                    description
                            )
                        }
                    } else {
                        // With no attention needed, the icon has no description, so the visible
                        // label alone identifies the item.
                        Icon(
                            Icons.Filled
                                .Refresh,
                            contentDescription =
                                null
                        )
                    }
                },
                label = {
                    Text(
                        stringResource(
                            R.string
                                .nav_sync
                        )
                    )
                },
                colors = itemColors
            )
        }
    }
}
