/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core, not served on any registry reached here):
 * a FrameLayout that hands its work on to an android.webkit.WebView inside it. Only the members that
 * MobileActivity, ResourceClient and DynamicServerSelector use.
 */
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.xwalk.core.internal.XWalkViewBridge;

/**
 * Wraps an android.webkit.WebView, routing its client callbacks to the XWalkResourceClient and
 * recording each URL passed to load() as the navigation history.
 */
public class XWalkView extends FrameLayout {
    private final WebView webView;
    private final List<String> history = new ArrayList<>();
    private XWalkResourceClient resourceClient;

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context, Activity activity) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return resourceClient != null
                        && resourceClient.shouldOverrideUrlLoading(XWalkView.this, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (resourceClient != null && request.isForMainFrame()) {
                    resourceClient.onReceivedLoadError(XWalkView.this, error.getErrorCode(),
                            String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (resourceClient == null) {
                    handler.cancel();
                    return;
                }
                resourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean proceed) {
                        if (proceed) {
                            handler.proceed();
                        } else {
                            handler.cancel();
                        }
                    }
                }, error);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void load(String url, String content) {
        if (content != null) {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(url);
        }
        // Only load() adds to this history, so links followed inside the page never show in
        // getOriginalUrl or getNavigationHistory, unlike Crosswalk, which tracks the engine's own
        // navigations.
        history.add(url);
        if (resourceClient != null) {
            // Both callbacks fire at once, before the page has loaded, unlike Crosswalk, which
            // reports them as loading actually starts and ends.
            resourceClient.onLoadStarted(this, url);
            resourceClient.onLoadFinished(this, url);
        }
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public String getOriginalUrl() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(history);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        webView.destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    private XWalkViewBridge getBridge() {
        return new XWalkViewBridge(webView);
    }
}
