/*
 * Smoke tests that the application class is installed and that each activity builds its web view
 * the way page scripts expect: JavaScript on, a user-agent suffix and the "Android" bridge. setUp
 * keeps the device offline so start-up tries no servers.
 */
package com.selsalix.marathonbet.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestNetwork.setOnline(false);
    }

    @Test
    public void appStartsAndWebViewActivityIsConfigured() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);

        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(webView);
        // The object registered with the WebView is the very one the activity exposes.
        assertSame(activity.getJavascriptInterface(), shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // WebViewActivity ends the agent with 19, MobileActivity with 14.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AndroidWrapper/19"));
        assertNotNull(activity.getServerSelector());
    }

    @Test
    public void mobileActivityStartsWithCrosswalkViewInRefreshLayout() throws Exception {
        TestNetwork.allowAppMetrica();

        MobileActivity activity = Robolectric.setupActivity(MobileActivity.class);

        XWalkView view = activity.getxWalkWebView();
        // The Crosswalk view sits directly inside the refresh layout, so the pull gesture acts on
        // it.
        assertSame(activity.getRefreshLayout(), view.getParent());
        // The preloader is the first history entry, loaded before any server is chosen.
        assertEquals("file:///android_asset/www/preloader.html", view.getNavigationHistory().getItemAt(0).getUrl());
        WebView webView = (WebView) view.getChildAt(0);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AndroidWrapper/14"));
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof JsInterface);
        // With nothing else set, the activity runs against PROD_COM.
        assertEquals(Environment.PROD_COM, activity.getEnvironment());
    }
}
