package com.ralrafen.healthassistant.ui.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import com.ralrafen.healthassistant.ui.theme.SiteThemeBridge

/** Builds the site WebView, with hardened settings. */
@Suppress("SetJavaScriptEnabled")
object SiteWebViewFactory {

    /**
     * With the default pickFiles, every file chooser is cancelled at once.
     */
    fun create(
        context: Context,
        siteUrl: () -> String,
        listener: SitePageListener,
        backgroundColor: Int,
        pickFiles: (Intent, (Array<Uri>?) -> Unit) -> Boolean = { _, _ -> false },
    ): WebView = WebView(context).apply {
        setBackgroundColor(backgroundColor)

        settings.apply {
            javaScriptEnabled = true            // the site is a web app
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW   // no http content in https pages
            allowFileAccess = false             // no local files into the page
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false)
            setSafeBrowsingEnabled(true)
            // Append the app marker to the User-Agent.
            userAgentString = "$userAgentString $APP_USER_AGENT_MARKER"
        }

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // The third-party cookie rule is set per WebView, so it takes this view.
        cookies.setAcceptThirdPartyCookies(this, false)     // first-party only

        webViewClient = SiteWebViewClient(siteUrl, listener)

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                listener.onProgress(newProgress)
            }

            // The site's file <input> asks for a file.
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // If createIntent or pickFiles throws, that counts as not launched, and the
                // chooser is cancelled below.
                val launched = try {
                    pickFiles(fileChooserParams.createIntent()) { uris ->
                        filePathCallback.onReceiveValue(uris)
                    }
                } catch (_: Exception) { false }
                // onShowFileChooser returns true, so the page waits on this callback. It must
                // always get an answer, null when nothing was launched, or the file input stays
                // pending.
                if (!launched) filePathCallback.onReceiveValue(null)
                return true
            }
        }

        // JavaScript bridges for file handling and theme sync.
        addJavascriptInterface(SiteFileBridge(context), "VitaritmoFiles")
        addJavascriptInterface(
            SiteThemeBridge(context),
            "VitaritmoTheme",
        )
    }

    /** Flush cookies to persistent storage. */
    fun flushCookies() {
        // Best-effort. A failed flush is ignored.
        try { CookieManager.getInstance().flush() } catch (_: Exception) {}
    }
}
