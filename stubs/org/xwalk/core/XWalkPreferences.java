/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core, not served on any registry reached here):
 * the engine's preferences; "remote-debugging" hands on to WebView's contents debugging.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static void setValue(String key, boolean enabled) {
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
