/*
 * Reacts to navigation events of the activity's XWalkView, updating MobileActivity state and
 * deciding where each link or failure leads. Load starts toggle isSwipeable; finished loads drop
 * the preloader from history, stop the refresh spinner and inject the secret key and device info
 * again. Links outside the current server host open in an external browser unless they match an
 * externalPayments fragment, and load errors either show the issue page or rerun
 * DynamicServerSelector.
 */
package com.selsalix.marathonbet.mobile;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class ResourceClient extends XWalkResourceClient {
    private static final String TAG = ResourceClient.class.getName();
    // Load error codes that show the issue page instead of reselecting a server
    private static final List<Integer> ERRORS = new ArrayList<>(Arrays.asList(
                ERROR_HOST_LOOKUP,
                ERROR_CONNECT,
                ERROR_PROXY_AUTHENTICATION
        ));

    private final MobileActivity mobileActivity;

    /**
     * The activity must have created its web view first, since super receives getxWalkWebView.
     */
    public ResourceClient(MobileActivity mobileActivity) {
        super(mobileActivity.getxWalkWebView());
        this.mobileActivity = mobileActivity;
    }

    @Override
    public void onLoadStarted(XWalkView view, String url) {
        super.onLoadStarted(view, url);
        if (url.contains("file:///android_asset/www/preloader.html")) {
            mobileActivity.isSwipeable = false;
        } else {
            mobileActivity.isSwipeable = true;
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);
        final XWalkNavigationHistory history = mobileActivity.getxWalkWebView().getNavigationHistory();

        // When the first page after the preloader finishes (index 1 with the preloader at entry
        // 0), history is cleared so the preloader is no longer an entry.
        if (history.getCurrentIndex() == 1 && history.getItemAt(0).getUrl().equals("file:///android_asset/www/preloader.html")) {
            history.clear();
        }

        CustomSwipeRefreshLayout refreshLayout = mobileActivity.getRefreshLayout();

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // Runs after every finished load, so each new page receives the key and device info.
        mobileActivity.injectSecretKey();
        mobileActivity.injectDeviceInfo();
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent) {
        super.onProgressChanged(view, progressInPercent);
    }

    /**
     * Returns false to let the view load the URL itself and true when it is handled here; URLs
     * without http, URLs on the server host or a subdomain, and URLs containing server-unavailable
     * always stay in the view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        boolean openInExternalBrowser = false;
        boolean shouldOverrideUrlLoading;
        if (!url.contains("http") || isServerHost(url, Uri.parse(mobileActivity.getCurrentServerUrl()).getHost()) || url.contains("server-unavailable")) {
            openInExternalBrowser = false;
        } else {
            openInExternalBrowser = true;
        }
        // An off-server URL that contains any externalPayments fragment is also loaded in place.
        if (openInExternalBrowser && mobileActivity.externalPayments != null && mobileActivity.externalPayments.length > 0) {
            for (String externalPaymentChunk : mobileActivity.externalPayments) {
                if (url.contains(externalPaymentChunk)) {
                    openInExternalBrowser = false;
                    break;
                }
            }
        }
        if (openInExternalBrowser) {
            // A URL with this domain fragment reruns server selection instead of leaving the app.
            if (url.contains("mts.ru")) {
                new DynamicServerSelector(mobileActivity).execute(mobileActivity.getEnvironment());
                shouldOverrideUrlLoading = true;
            } else {
                Intent openInExternalBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mobileActivity.startActivity(openInExternalBrowserIntent);
                shouldOverrideUrlLoading = true;
            }
        } else {
            shouldOverrideUrlLoading = false;
        }
        return shouldOverrideUrlLoading;
    }

    /**
     * Case-insensitive match of the host or any subdomain: for server example.com, a.example.com
     * matches but badexample.com does not; a missing host on either side gives false.
     */
    private static boolean isServerHost(String url, String serverHost) {
        String host = Uri.parse(url).getHost();
        if (host == null || serverHost == null || serverHost.isEmpty()) {
            return false;
        }
        host = host.toLowerCase();
        serverHost = serverHost.toLowerCase();
        return host.equals(serverHost) || host.endsWith("." + serverHost);
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, String.valueOf(errorCode));
        super.onReceivedLoadError(view, errorCode, description, failingUrl);
        // Host lookup, connect and proxy authentication failures load entry 1 of the environment's
        // issue page list; any other error selects a server again.
        if (ERRORS.contains(errorCode)) {
            mobileActivity.getxWalkWebView().load(Settings.ISSUE_PAGE_ASSET.get(Settings.ENVIRONMENT).get(1), null);
        } else {
            new DynamicServerSelector(mobileActivity).execute(mobileActivity.getEnvironment());
        }
    }

    @Override public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        // Reject connections with invalid certificates
        callback.onReceiveValue(false);
    }
}
