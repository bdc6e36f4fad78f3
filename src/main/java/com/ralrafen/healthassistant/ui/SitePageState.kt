package com.ralrafen.healthassistant.ui

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrafen.healthassistant.ui.web.SitePageListener

/**
 * Per-page toolbar model fed through [SitePageListener], held in snapshot state.
 */
internal class SitePageState : SitePageListener {
    /** The hosting WebView; null until one is attached or after its renderer died. */
    var webView: WebView? = null
    var progress by mutableIntStateOf(0)
    var loading by mutableStateOf(true)
    var error by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    /** Bumped when the WebView's renderer dies, so the next load starts afresh. */
    var generation by mutableIntStateOf(0)

    /** "generation|url" of the last load issued, to skip repeated loads. */
    private var loadedKey: String? = null

    /**
     * Loads [url] on the current WebView, if any, once per
     * (renderer generation, URL).
     */
    fun loadIfNeeded(url: String) {
        // With no WebView, nothing is recorded, so the load is tried again once a WebView is
        // attached.
        val w = webView ?: return
        // The key includes generation, so the same URL loads again after a renderer death ("0|url"
        // becomes "1|url").
        val key = "$generation|$url"
        if (key == loadedKey) return
        loadedKey = key
        // A failure from an earlier load must not show while the new one runs.
        error = false
        w.loadUrl(url)
    }

    override fun onProgress(percent: Int) { progress = percent }
    override fun onLoadingChanged(loading: Boolean) {
        this.loading = loading
        // Only the start of a load clears error. Finishing a load leaves any error set by
        // onMainFrameError.
        if (loading) error = false
    }
    override fun onMainFrameError() { error = true }
    override fun onHistoryChanged(canGoBack: Boolean) { this.canGoBack = canGoBack }
    override fun onRendererGone() {
        // The WebView's renderer is gone: drop the WebView and bump the
        // generation so the next load uses a fresh one.
        webView = null
        // The next WebView starts with no history, so back navigation is reset.
        canGoBack = false
        generation += 1
    }
}
