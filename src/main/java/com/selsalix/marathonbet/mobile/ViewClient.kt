package com.selsalix.marathonbet.mobile

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.support.annotation.RequiresApi
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Decides which navigations stay in the WebView and which are passed to other apps.
 */
class ViewClient(val webViewActivity: WebViewActivity) : WebViewClient() {

    /**
     * Returning false lets the WebView load the URL itself. Returning true means the WebView does
     * not load it. The checks run in order and the first match wins. A null URL skips every check
     * and returns false.
     */
    fun shouldOverrideUrl(url: String?): Boolean {

        // Payment-system URLs are checked first, so they load in the WebView even when they would
        // match a later rule.
        if (webViewActivity.externalPaymentSystems != null) {
            for (paymentSystem in webViewActivity.externalPaymentSystems!!) {
                if (url != null) {
                    if (url.contains(paymentSystem)) {
                        return false
                    }
                }
            }
        }

        // Desktop links are only handled for the .com environments
        val desktopDomain = BuildConfig.ENV == Settings.Environment.PROD_COM.name ||
                BuildConfig.ENV == Settings.Environment.PREPROD_COM.name
        if (desktopDomain && url != null) {
            // The personal-domain link is recorded before the desktop check, which may return
            // early.
            if (url.contains(PUNTER_HASH))
                WebViewActivity.personalDomainLink = webViewActivity.defineLink(url)
        }

        if (webViewActivity.desktopUrl != null && url != null) {
            if (url.contains(webViewActivity.desktopUrl!!))
                return desktopDomain
        }

        if (url != null) {
            if (url.startsWith("mailto:")) {
                webViewActivity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                return true
            } else if (url.startsWith("tel:")) {
                webViewActivity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                return true
            }
        }

        // These hosts are matched as substrings anywhere in the URL, not only in the host part.
        val thirdPartyUrlsToOpenInExternalApplication = arrayOf(
                "chats.viber.com",
                "www.facebook.com",
                "telegram.me",
                "kik.me"
        )

        if (url != null) {
            for(urlToOpenInExternalApplication in thirdPartyUrlsToOpenInExternalApplication) {
                if (url.contains(urlToOpenInExternalApplication)) {
                    webViewActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                }
            }
        }

        if (webViewActivity.currentMirror != null && url != null) {
            // http(s) URLs outside the current mirror load in the WebView too.
            if (url.contains("http") && !url.contains(webViewActivity.currentMirror!!) && !url.contains("server-unavailable"))
                return false
        }

        // Any URL not matched above, including one on the current mirror, loads in the WebView.
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return shouldOverrideUrl(url)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The older and newer callbacks both go through shouldOverrideUrl, so each API level gets
        // the same routing.
        return shouldOverrideUrl(request?.url.toString())
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // These scripts run after every finished page, in the order captcha then desktop. Nothing
        // runs if javascriptInterface is null.
        webViewActivity.javascriptInterface?.executeScript("captcha")
        webViewActivity.javascriptInterface?.executeScript("desktop")
    }

    override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
    ) {
        // Pages with an invalid certificate are not loaded
       handler?.cancel()
    }

    companion object {
        const val PUNTER_HASH = "punterHash"
    }
}
