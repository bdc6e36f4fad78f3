/*
 * Lets page script submit a theme as JSON. It is checked at once on the calling thread, and only a
 * theme that parses is posted to the main looper to be saved.
 */
package com.ralrafen.healthassistant.ui.theme

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * 供 WebView 调用的主题桥。
 *
 * [apply] 同步返回 JSON 是否通过校验；通过时在主线程保存该主题。
 */
class SiteThemeBridge(context: Context) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun apply(json: String?): Boolean {
        // Only whether parsing succeeds matters here; the parsed theme is dropped, and the raw
        // json string is what goes to the store.
        val ok = SiteThemeRules.parse(json) != null
        if (ok) {
            // JS 桥回调不在主线程，切回主线程保存
            main.post { SiteThemeStore.save(appContext, json) }
        }
        // True means the theme was valid, not that it is saved yet, because the posted save runs
        // later.
        return ok
    }
}
