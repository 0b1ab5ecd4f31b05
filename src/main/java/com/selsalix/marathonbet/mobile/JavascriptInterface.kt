/*
 * Links page JavaScript with WebViewActivity. The annotated methods can be called from the page.
 * executeScript runs a bundled asset script in the activity's webview. Bridge calls arrive off the
 * UI thread, so reloads and script evaluation are posted with runOnUiThread.
 */
package com.selsalix.marathonbet.mobile

import android.webkit.WebView

import java.io.BufferedReader

class JavascriptInterface(val webViewActivity: WebViewActivity) {

    fun executeScript(name: String) {
        try {
            // Any failure, such as a missing asset, is printed and swallowed.
            val script = webViewActivity.assets.open("scripts/$name.js").bufferedReader().use(BufferedReader::readText)
            webViewActivity.runOnUiThread { webViewActivity.findViewById<WebView>(R.id.webview).evaluateJavascript(script, null) }
        } catch (e: Throwable) { e.printStackTrace() }
    }

    @android.webkit.JavascriptInterface
    fun setDesktopUrl(desktopUrl: String) {
        webViewActivity.desktopUrl = desktopUrl
    }

    @android.webkit.JavascriptInterface
    fun getSecretKey(): String {
        return webViewActivity.captchaKey
    }

    @android.webkit.JavascriptInterface
    fun addPersonalDomain(address: String) {
        // Nothing is stored when personalDomain is null, but the reload still happens.
        webViewActivity.personalDomain?.add(address)
        tryAgain()
    }

    @android.webkit.JavascriptInterface
    fun tryAgain() {
        webViewActivity.runOnUiThread { webViewActivity.loadApp() }
    }
}
