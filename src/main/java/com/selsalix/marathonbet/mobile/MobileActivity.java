/*
 * Hosts a Crosswalk XWalkView inside a pull-to-refresh layout and bridges it to native code.
 * onCreate builds the view tree, registers ResourceClient and a JsInterface, starts
 * DynamicServerSelector for the configured environment and tags the user agent. Page scripts
 * receive data through JavaScript that is evaluated on the UI thread, and ResourceClient calls
 * injectSecretKey and injectDeviceInfo after each load. The swipe layout asks
 * canSwipeRefreshChildScrollUp whether a pull may refresh, which depends on isSwipeable (set by
 * ResourceClient for each load). onRefresh reloads the server URL with currentUrl appended.
 */
package com.selsalix.marathonbet.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import com.newrelic.agent.android.NewRelic;
import com.yandex.metrica.YandexMetrica;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

public class MobileActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, CustomSwipeRefreshLayout.CanChildScrollUpCallback {
    /**
     * Immersive sticky flags that lay content out behind the status and navigation bars and hide
     * both; they are applied only through enterFullscreen.
     */
    private final int SYSTEM_UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private static final String TAG = MobileActivity.class.getName();
    private Environment environment;
    private String currentServerUrl;
    private LinearLayout mainView;
    private XWalkView xWalkWebView;
    private CustomSwipeRefreshLayout mRefreshLayout;
    /**
     * Last page scroll offset, rounded up, that a JavaScript callback in
     * canSwipeRefreshChildScrollUp stored.
     */
    private int scrollYValue;
    /**
     * False while the preloader page loads and true for other loads, as set by
     * ResourceClient.onLoadStarted; while false the child is reported as scrollable, so
     * pull-to-refresh stays blocked.
     */
    public boolean isSwipeable;
    /**
     * URL fragments that keep an off-server link inside the view instead of opening an external
     * browser; null or empty skips that check.
     */
    public String[] externalPayments;
    /**
     * Path suffix appended to the server URL, with its query removed, when refreshing.
     */
    public String currentUrl = "";

    public XWalkView getxWalkWebView() {
        return xWalkWebView;
    }

    public CustomSwipeRefreshLayout getRefreshLayout() {
        return mRefreshLayout;
    }

    public void setCurrentServerUrl(String currentServerUrl) {
        this.currentServerUrl = currentServerUrl;
    }

    public String getCurrentServerUrl() {
        return currentServerUrl;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * The key is placed verbatim between single quotes in the script, so callers must pass text
     * without quotes or backslashes.
     */
    public void showSpinner(final String key) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xWalkWebView.evaluateJavascript("showSpinner('" + key + "');", null);
            }
        });
    }

    public void hideSpinner(final String key) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xWalkWebView.evaluateJavascript("hideSpinner('" + key + "');", null);
            }
        });
    }

    /**
     * The script calls the page's setSecretKey after 100 ms only when both setSecretKey and
     * GLOBAL_CONFIG exist on window; on other pages it does nothing.
     */
    public void injectSecretKey() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xWalkWebView.evaluateJavascript("if('setSecretKey' in window  && 'GLOBAL_CONFIG' in window) { setTimeout( function () { setSecretKey(\"SECRET_KEY_PLACEHOLDER\"); }, 100); }", null);
            }
        });
    }

    /**
     * Publishes device details as window.device_info, a Base64 string of a JSON object;
     * versionNumber and buildNumber are fixed at 14, the same number as the AndroidWrapper/14
     * user-agent suffix.
     */
    public void injectDeviceInfo() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> deviceInfo = new HashMap<>();
                deviceInfo.put("versionNumber", String.valueOf(14));
                deviceInfo.put("buildNumber", String.valueOf(14));
                deviceInfo.put("brand", Build.MANUFACTURER);
                deviceInfo.put("modelName", getDeviceName());
                deviceInfo.put("systemName", "Android");
                deviceInfo.put("systemVersion", Build.VERSION.RELEASE);

                JSONObject deviceInfoJSON = new JSONObject(deviceInfo);
                byte[] deviceInfoJSONData = null;
                try {
                    deviceInfoJSONData = deviceInfoJSON.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // NO_WRAP keeps the Base64 text on one line, because a newline would break the
                // single-quoted JavaScript literal built below.
                String deviceInfoJSONEncoded = Base64.encodeToString(deviceInfoJSONData, Base64.NO_WRAP);

                xWalkWebView.evaluateJavascript("window.device_info = '" + deviceInfoJSONEncoded + "';", null);
            }
        });
    }

    /**
     * Avoids repeating the brand: manufacturer acme with model X1 gives Acme X1, while model acme
     * X1 gives Acme X1 too; startsWith is case-sensitive, so manufacturer Acme with model acme X1
     * gives Acme acme X1.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Builds and shows the dialog directly, so it has to run on the UI thread; the single Dismiss
     * button and back press both cancel it.
     */
    public void showAlert(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton(
                "Dismiss",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appMetricaKey = "ebd515f4-d6c1-4206-bf53-5ccc84b341f1";
        Log.i(TAG, "AppMetrica: " + appMetricaKey);

        YandexMetrica.activate(getApplication(), appMetricaKey);
        YandexMetrica.enableActivityAutoTracking(getApplication());

        isSwipeable = false;
        String appToken = "";
        NewRelic.withApplicationToken(appToken).start(getApplication());

        this.mainView = new LinearLayout(this);
        this.mRefreshLayout = new CustomSwipeRefreshLayout(this);
        this.mRefreshLayout.setOnRefreshListener(this);
        this.mRefreshLayout.setCanChildScrollUpCallback(this);
        // The web view must exist before ResourceClient is built below, because that constructor
        // reads it through getxWalkWebView.
        this.xWalkWebView = new XWalkView(this, this);
        // Exposes JsInterface to page scripts as window.Android.
        this.xWalkWebView.addJavascriptInterface(new JsInterface(this), "Android");
        this.mRefreshLayout.addView(xWalkWebView);
        this.mainView.addView(this.mRefreshLayout);
        setContentView(this.mainView);

        this.xWalkWebView.setResourceClient(new ResourceClient(this));
        this.environment = Settings.ENVIRONMENT;
        new DynamicServerSelector(this).execute(this.environment);
        // Marks the launch intent so that the onResume following onCreate skips a second server
        // selection.
        getIntent().setAction("Created");

        // Remote debugging is enabled only for debuggable builds.
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        updateUserAgent();
    }

    /**
     * Reaches XWalkView's non-public getBridge through reflection and appends AndroidWrapper/14 to
     * the user agent; if the method is absent or the call fails the trace is printed and the agent
     * stays unchanged, and each call appends the suffix again.
     */
    public void updateUserAgent() {
        Method getBridgeMethod;
        try {
            getBridgeMethod = XWalkView.class.getDeclaredMethod("getBridge");
            getBridgeMethod.setAccessible(true);
            XWalkViewBridge bridge = (XWalkViewBridge) getBridgeMethod.invoke(xWalkWebView);
            XWalkSettings settings = bridge.getSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " AndroidWrapper/14");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses JavaScript timers and hides the view while the activity is in the background;
        // onResume reverses both.
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String action = getIntent().getAction();
        // Three cases: right after onCreate the Created marker is cleared; when the last server
        // URL is the offline connection page, a server is selected again; otherwise the action is
        // simply cleared.
        if (action != null && action.equals("Created")) {
            getIntent().setAction(null);
        } else if (currentServerUrl != null && currentServerUrl.contains("file:///android_asset/www/connection")) {
            new DynamicServerSelector(MobileActivity.this).execute(MobileActivity.this.environment);
        } else {
            getIntent().setAction(null);
        }

        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        // Reapplies the immersive flags on every resume.
        this.enterFullscreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xWalkWebView != null) {
            // The view is released after the activity's own teardown.
            xWalkWebView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen server across recreation; onRestoreInstanceState reads it back under
        // the same key.
        outState.putSerializable("currentServerUrl", currentServerUrl);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentServerUrl = (String) savedInstanceState.getSerializable("currentServerUrl");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (xWalkWebView != null) {
            // Forwarded to the view without calling super.
            xWalkWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (xWalkWebView != null) {
            xWalkWebView.onNewIntent(intent);
        }
    }

    @SuppressLint("NewApi")
    private void enterFullscreen() {
        // Applies the flags only from KITKAT on, where IMMERSIVE_STICKY exists, and only when the
        // window already has FLAG_FULLSCREEN.
        if (this.isNewerThanKitkat() && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_OPTIONS);
        }
    }

    private boolean isNewerThanKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Upper-cases only the first character: acme becomes Acme, Acme stays as is, and null or empty
     * gives an empty string.
     */
    private String capitalize(String subject) {
        String result;
        if (subject != null && subject.length() != 0) {
            char first = subject.charAt(0);
            if (Character.isUpperCase(first)) {
                result = subject;
            } else {
                result = Character.toUpperCase(first) + subject.substring(1);
            }
        } else {
            result = "";
        }
        return result;
    }

    @Override
    public void onRefresh() {
        try {
            String url = xWalkWebView.getOriginalUrl();
            // A null original URL or the offline connection page starts server selection again;
            // any exception, such as a null currentServerUrl, is only printed.
            if (url != null && !url.contains("file:///android_asset/www/connection")) {
                xWalkWebView.clearCache(true);
                xWalkWebView.load(this.currentServerUrl.split(Pattern.quote("?"))[0] + currentUrl, null);
            } else {
                new DynamicServerSelector(this).execute(environment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true tells the swipe layout the content can still scroll up, which blocks the
     * refresh gesture; while not swipeable it always returns true.
     */
    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        boolean canScrollUp = true;
        if (isSwipeable) {
            // The script reads the statistics panel's scrollTop if that panel exists, else the
            // wrapper box's scrollTop when the betslip static part exists, else window.scrollY,
            // and adds sidebarScrollY when it is defined.
            String scrolledScript = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s", "(function () {", "var y = (",
                    "document.querySelector('.statistics-container .statistics-content') ", "? document.querySelector('.statistics-container .statistics-content').scrollTop ",
                    ": document.querySelector('#betslip-wrapper .static-part')", "? document.querySelector('.wrapper-box').scrollTop", ": window.scrollY", ");",
                    "if ('sidebarScrollY' in window) {", "y += sidebarScrollY;", "}",
                    "return y;", "})();");
            this.xWalkWebView.evaluateJavascript(scrolledScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // A null result keeps the previous value; 0.4 would be stored as 1.
                    if (!value.equals("null")) {
                        scrollYValue = (int) Math.ceil(Double.parseDouble(value));
                    }
                }
            });
            // Reads whatever offset the most recently completed callback stored, not necessarily
            // the result of the script just started.
            canScrollUp = scrollYValue > 0;
        }
        return canScrollUp;
    }
}
