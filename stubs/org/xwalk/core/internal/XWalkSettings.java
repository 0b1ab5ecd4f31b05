/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core.internal, not served on any registry reached
 * here): the engine's settings, handed on to the WebView's WebSettings.
 */
package org.xwalk.core.internal;

import android.webkit.WebSettings;

public class XWalkSettings {
    private final WebSettings settings;

    public XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }
}
