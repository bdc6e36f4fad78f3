package com.ralrafen.healthassistant.ui.web

/**
 * Everything [SiteWebViewClient] needs to tell the host about a page load, kept behind one
 * interface so the client never reaches into the UI layer directly.
 */
interface SitePageListener {
    /**
     * True from onPageStarted, false from onPageFinished.
     */
    fun onLoadingChanged(loading: Boolean)

    /** Load progress in percent. */
    fun onProgress(percent: Int)

    fun onHistoryChanged(canGoBack: Boolean)

    /**
     * Also fired for rejected certificates and main-frame 5xx responses.
     */
    fun onMainFrameError()

    fun onRendererGone()
}
