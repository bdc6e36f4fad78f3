package com.ralrafen.healthassistant.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrafen.healthassistant.R
import com.ralrafen.healthassistant.ui.web.SharedInbox
import com.ralrafen.healthassistant.ui.web.SiteWebViewFactory

/**
 * The in-app "Today" surface: the paired site shown in a WebView.
 *
 * While a URL is paired the WebView stays in the composition; when [visible]
 * is false it is kept but made INVISIBLE, so it keeps its page and session.
 * A retry on a view that never existed bumps the page generation, which
 * re-creates the WebView.
 *
 * [onOpenSync] is offered on the dead-end states (no site paired, load
 * failure) so the user can always reach the sync settings.
 */
@Composable
fun TodayWebScreen(
    siteUrl: String?,
    visible: Boolean,
    onOpenSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No site paired: show the escape hatch instead of a blank card.
    if (siteUrl == null) {
        // When nothing is paired and Today is hidden, nothing is emitted at all. So the hidden tab
        // costs no layout and shows no message.
        if (visible) {
            WebMessage(
                title = stringResource(R.string.web_no_site_title),
                body = stringResource(R.string.web_no_site_body),
                actionLabel = stringResource(R.string.web_open_sync),
                onAction = onOpenSync,
                modifier = modifier,
            )
        }
        // Returning here skips every remember below. If the URL becomes null, the page state, the
        // effects and the WebView leave the composition. Pairing again later starts from a fresh
        // page state.
        return
    }

    // The page state outlives recompositions and holds the one WebView reference. The lifecycle
    // observer, both effects, the back handler and the retry action all read it, so each of them
    // acts on whichever view is current.
    val page = remember { SitePageState() }
    // Read through a state so the WebView callbacks always see the latest URL.
    val currentSiteUrl by rememberUpdatedState(siteUrl)
    // This is read as an ARGB int during composition but only handed to the factory. A view that
    // already exists keeps the colour it was created with until the next generation re-creates it.
    val backgroundArgb = MaterialTheme.colorScheme.background.toArgb()

    // Pause/resume the WebView with the lifecycle and flush cookies when the
    // app backgrounds or Today leaves the composition.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner, so a new lifecycle owner gets a fresh observer. The old
    // observer is removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // Pausing uses safe calls. If no WebView exists yet, only the cookie flush
                    // runs. pauseTimers acts process-wide on all WebViews, not only this one.
                    Lifecycle.Event.ON_PAUSE -> {
                        page.webView?.onPause()
                        page.webView?.pauseTimers()
                        SiteWebViewFactory.flushCookies()
                    }
                    // Resume reverses the pause order: global timers first, then this view.
                    Lifecycle.Event.ON_RESUME -> {
                        page.webView?.resumeTimers()
                        page.webView?.onResume()
                    }
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal also happens when siteUrl turns null or the owner changes, not only on app
        // exit. The extra flush covers those paths too.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            SiteWebViewFactory.flushCookies()
        }
    }

    // Load the current site on a URL change or a new generation.
    LaunchedEffect(siteUrl, page.generation) {
        // This call also runs right after the view is created in the factory. Between the two, a
        // load is requested whether this effect runs before or after the WebView exists.
        page.loadIfNeeded(siteUrl)
    }

    // Tell the page about shared items once it has finished loading.
    val sharedVersion by SharedInbox.version.collectAsState()
    // Loading is one of the keys, so the event is dispatched again every time a load finishes
    // while the version is above zero. For example, if the version becomes 1 during a load,
    // nothing is sent until loading turns false, and then the effect re-runs and dispatches once.
    LaunchedEffect(sharedVersion, page.loading, page.generation) {
        // A version of zero means nothing has been shared yet, so the page is never told.
        if (sharedVersion > 0 && !page.loading) {
            page.webView?.evaluateJavascript("window.dispatchEvent(new Event('vitaritmo-shared'))", null)
        }
    }

    // File-chooser bridge: track the single in-flight callback and return the
    // picker's result through this launcher.
    var pendingFileCallback by remember { mutableStateOf<((Array<Uri>?) -> Unit)?>(null) }
    // parseResult turns the picker's result code and data into the URI array. The WebView callback
    // receives that array, or null when nothing is picked.
    val fileChooserLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val callback = pendingFileCallback
            // The pending callback is cleared before it is invoked, so each callback runs at most
            // once. A late second result finds nothing to call.
            pendingFileCallback = null
            callback?.invoke(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }

    // Device back inside the site's own history steps back there instead of
    // leaving Today.
    BackHandler(enabled = visible && page.canGoBack && !page.error) {
        // The handler is enabled only while Today is visible, the site has history and no error
        // overlay is shown. In every other case, back falls through to the outer handlers.
        page.webView?.goBack()
    }

    Box(modifier = modifier) {
        // Changing the generation disposes the old AndroidView, whose onRelease destroys that
        // WebView. The factory then runs again for a brand-new view.
        key(page.generation) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    SiteWebViewFactory.create(
                        context,
                        { currentSiteUrl },
                        page,
                        backgroundArgb,
                    ) { intent, callback ->
                        // Cancel any dangling prior request before handing the
                        // new callback to the launcher.
                        pendingFileCallback?.invoke(null)
                        // The callback is stored before launch because the launcher result arrives
                        // later through the callback above.
                        pendingFileCallback = callback
                        // The Boolean goes back to the factory's chooser hook and reports whether
                        // a picker was actually started.
                        try {
                            fileChooserLauncher.launch(intent)
                            true
                        } catch (e: ActivityNotFoundException) {
                            // When no activity can handle the intent, the stored callback is
                            // dropped and false is returned.
                            pendingFileCallback = null
                            false
                        }
                    }.also { webView ->
                        page.webView = webView
                        // Loading right away covers the case where the load effect already ran
                        // while page.webView was still null.
                        page.loadIfNeeded(currentSiteUrl)
                    }
                },
                update = { webView ->
                    webView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                },
                onRelease = { released: WebView ->
                    if (page.webView == released) {
                        // The reference is cleared only when it is this same instance. A newer
                        // WebView already stored in page is left in place.
                        page.webView = null
                    }
                    released.stopLoading()
                    released.destroy()
                },
            )
        }

        // Thin top progress bar while a page loads.
        if (visible && page.loading && !page.error) {
            // Progress is clamped to 5 through 100 before scaling. A reported 0 shows as 0.05, so
            // a sliver is always visible, and 150 caps at 1.0.
            LinearProgressIndicator(
                progress = { page.progress.coerceIn(5, 100) / 100f },
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }

        // The Box draws this message after the WebView, so the message covers the page. The back
        // handler is disabled while the message shows.
        if (visible && page.error) {
            WebMessage(
                title = stringResource(R.string.web_error_title),
                body = stringResource(R.string.web_error_body),
                actionLabel = stringResource(R.string.web_retry),
                onAction = {
                    page.error = false
                    val webView = page.webView
                    if (webView == null) {
                        // With no view to reload, the only way forward is a new generation, which
                        // re-creates the WebView and triggers a fresh load.
                        page.generation = page.generation + 1
                    } else {
                        // Reload a committed page in place, otherwise load the site afresh.
                        val url = webView.url
                        // A null or blank url means no page was ever committed, so reload would
                        // have nothing to repeat.
                        if (!url.isNullOrBlank()) {
                            webView.reload()
                        } else {
                            webView.loadUrl(currentSiteUrl)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                secondaryLabel = stringResource(R.string.web_open_sync),
                onSecondary = onOpenSync,
            )
        }
    }
}

/**
 * Full-screen centred notice with a warning icon, a title, a body and a primary button. It is used
 * both for the unpaired state and for the load-error overlay.
 */
@Composable
private fun WebMessage(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    // fillMaxSize is chained onto the caller's modifier, so the notice always fills its container
    // even when the caller passes its own modifier.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(40.dp),
            )
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onAction) { Text(actionLabel) }
            // The secondary button needs both a label and a handler. If either is missing, only
            // the primary action is shown.
            if (secondaryLabel != null && onSecondary != null) {
                OutlinedButton(onClick = onSecondary) { Text(secondaryLabel) }
            }
        }
    }
}
