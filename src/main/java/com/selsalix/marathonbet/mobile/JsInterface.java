/*
 * Exposes methods to the page script in the web view through @JavascriptInterface: retrying server
 * selection, debug alerts, URL updates, swipe-refresh toggling, receipt printing and download, and
 * saving a personal domain. Each call is forwarded to the MobileActivity given at construction or
 * to a BetSlipReceipt tied to that activity.
 */
package com.selsalix.marathonbet.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class JsInterface {
    private static final String TAG = JsInterface.class.getName();
    private final MobileActivity mobileActivity;
    private final BetSlipReceipt receipt;

    public JsInterface(final MobileActivity mobileActivity) {
        this.mobileActivity = mobileActivity;
        this.receipt = new BetSlipReceipt(this.mobileActivity);
    }

    @JavascriptInterface
    public void tryAgain() {
        // A fresh selector is needed for each retry because an AsyncTask instance can execute only
        // once.
        DynamicServerSelector selector = new DynamicServerSelector(this.mobileActivity);
        selector.execute(this.mobileActivity.getEnvironment());
    }

    @JavascriptInterface
    public String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }

    @JavascriptInterface
    public void debug(final String message) {
        // The alert is posted to the UI thread because it creates UI.
        this.mobileActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileActivity.showAlert(message);
            }
        });
    }

    @JavascriptInterface
    public void updateUrl(String url) {
        // currentUrl is the path DynamicServerSelector appends to the chosen host, so a later
        // retry or reload returns to this page.
        this.mobileActivity.currentUrl = url;
        this.mobileActivity.injectSecretKey();
        this.mobileActivity.injectDeviceInfo();
    }

    @JavascriptInterface
    public void disableRefreshSwipe() {
        this.mobileActivity.isSwipeable = false;
    }
    @JavascriptInterface
    public void enableRefreshSwipe() {
        this.mobileActivity.isSwipeable = true;
    }

    @JavascriptInterface
    public void printReceipt(String contentInBase64) {
        Log.w("100500", "--------------------------------");
        Log.w("100500", contentInBase64 );
        Log.w("100500", "--------------------------------");
        // print decodes and writes the file synchronously before queuing the job, and the spinner
        // is hidden afterwards whether or not the job started, since print only logs its failures.
        this.receipt.print(contentInBase64);
        this.mobileActivity.hideSpinner("printReceipt");
    }

    @JavascriptInterface
    public void downloadReceipt(String contentInBase64) {
        this.receipt.open(contentInBase64);
        // As with printing, the spinner is hidden even when no viewer could be opened.
        this.mobileActivity.hideSpinner("downloadReceipt");
    }

    @JavascriptInterface
    public void addPersonalDomain(String url) {
        SharedPreferences sPref = this.mobileActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("PersonalDomain",url);
        // commit writes synchronously, so the domain is stored before the activity is recreated on
        // the UI thread.
        ed.commit();
        this.mobileActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileActivity.recreate();
            }
        });
    }
}
