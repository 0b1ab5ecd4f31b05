/*
 * Decides how the WebView opens new windows and reacts to page console messages. onCreateWindow
 * asks the page for the focused link, swaps a personal-domain host for the mirror link or
 * marathonbet.com, and on .com builds refuses site links unless they contain "download". Any other
 * link gets a new WebView with JavaScript enabled, handed back through the transport message.
 * onConsoleMessage prints each message and calls the IChromeClientError callback when a message
 * mentions ERR_INTERNET_DISCONNECTED. The mirror and personal-domain links are read from
 * WebViewActivity's shared state.
 */
package com.selsalix.marathonbet.mobile

import android.annotation.SuppressLint
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClient(private val chromeClientError: IChromeClientError): WebChromeClient() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val handler = view?.handler
        // requestFocusNodeHref puts the focused link into this message under "url". With no view
        // or handler it stays null, so url is null.
        val nextMsg = if(view != null && handler != null) handler.obtainMessage() else null
        view?.requestFocusNodeHref(nextMsg)
        var url = nextMsg?.data?.getString("url")
        val mirrorLink = WebViewActivity.mirrorLink
        val personalDomainLink = WebViewActivity.personalDomainLink
        if(personalDomainLink != null && url != null && url.contains(personalDomainLink))
            // The replacement ignores case and falls back to MARATHON when no mirror link is set.
            url = url.replace(personalDomainLink, WebViewActivity.mirrorLink ?: MARATHON, true)
        // On the .com builds, links to the own site open a new window only for downloads
        if(BuildConfig.ENV == Settings.Environment.PROD_COM.name || BuildConfig.ENV == Settings.Environment.PREPROD_COM.name)
            if(url == null || (((mirrorLink != null && url.contains(mirrorLink)) || url.contains(MARATHON)) && !url.contains(DOWNLOAD)))
                // Returning false tells the WebView that no window was created.
                return false
        val newWebView = WebView(view?.context)
        val webSettings = newWebView.settings
        webSettings.javaScriptEnabled = true
        (resultMsg?.obj as WebView.WebViewTransport).webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage != null) {
            println("[${consoleMessage.messageLevel()}]: ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
            val message = consoleMessage.message()
            if (message.contains(ERR_INTERNET_DISCONNECTED))
                chromeClientError.defineErrorPage()
        }
        // Returning true marks every message as handled.
        return true
    }

    interface IChromeClientError {
        fun defineErrorPage()
    }

    companion object {
        const val MARATHON = "marathonbet.com"
        const val DOWNLOAD = "download"
        const val ERR_INTERNET_DISCONNECTED = "ERR_INTERNET_DISCONNECTED"
    }

}
