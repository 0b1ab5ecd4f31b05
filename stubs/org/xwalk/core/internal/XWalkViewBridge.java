/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core.internal, not served on any registry reached
 * here): what XWalkView's private getBridge() gives, reaching the WebView's settings.
 */
package org.xwalk.core.internal;

import android.webkit.WebView;

public class XWalkViewBridge {
    private final WebView webView;

    public XWalkViewBridge(WebView webView) {
        this.webView = webView;
    }

    public XWalkSettings getSettings() {
        return new XWalkSettings(webView.getSettings());
    }
}
