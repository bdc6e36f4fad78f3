package com.ralrafen.healthassistant.ui.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralrafen.healthassistant.ui.WebNavigation
import com.ralrafen.healthassistant.ui.WebOriginPolicy

/**
 * Routing and page-load mechanics only; [WebOriginPolicy] decides which navigations stay
 * in the WebView, open externally or are blocked.
 */
class SiteWebViewClient(
    private val siteUrl: () -> String,
    private val listener: SitePageListener,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // siteUrl is re-read on every navigation, so a changed site applies without a new client.
        return when (WebOriginPolicy.classify(uri.toString(), siteUrl())) {
            // false lets the WebView load it itself; true means "the host app has handled this".
            WebNavigation.STAY -> false
            WebNavigation.OPEN_EXTERNALLY -> {
                // Subframe navigations without a user gesture are swallowed without any intent, so
                // embedded content cannot launch other apps on its own.
                if (request.isForMainFrame || request.hasGesture()) {
                    openExternally(view.context, uri)
                }
                true
            }
            // Blocked navigations are swallowed without firing any intent.
            WebNavigation.BLOCK -> true
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        listener.onLoadingChanged(true)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        listener.onLoadingChanged(false)
        // canGoBack is rechecked here as well as in doUpdateVisitedHistory, so the back state
        // reflects the finished load.
        listener.onHistoryChanged(view.canGoBack())
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        listener.onHistoryChanged(view.canGoBack())
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failed subresources such as images or scripts are not reported.
        if (request.isForMainFrame) listener.onMainFrameError()
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // 4xx main-frame pages still render normally; only 5xx counts as an error.
        if (request.isForMainFrame && errorResponse.statusCode >= 500) {
            listener.onMainFrameError()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Always reject certificate errors.
        handler.cancel()
        // cancel stops the load, and the host shows its error state instead of a blank page.
        listener.onMainFrameError()
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true means "handled"; otherwise the default path kills the app process.
        listener.onRendererGone()
        // The crashed WebView cannot be reused; the listener has to drop and recreate it.
        return true
    }

    private fun openExternally(context: Context, uri: Uri) {
        try {
            // NEW_TASK is needed because the view's context is not guaranteed to be an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            // Nothing installed can open it.
        } catch (e: SecurityException) {
            // The system may reject the target outright.
        }
    }
}
