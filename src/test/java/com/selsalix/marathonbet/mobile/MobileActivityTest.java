/*
 * Drives MobileActivity under Robolectric through its startup, server choice, page bridge, loading
 * rules, pull-to-refresh and lifecycle. Each test starts the activity with start(), which keeps
 * the ActivityController in a field so later steps can pause, resume or recreate that same
 * activity and compare instances. setUp puts the device offline before every test, so tests that
 * need the online route turn the network back on before starting. Server choice finishes on the
 * main looper, so awaitServerUrl idles that looper until the chosen URL shows up. Bridge calls go
 * to the object registered as "Android" on the Crosswalk view's inner WebView, and their effects
 * are read back from the last script that WebView evaluated.
 */
package com.selsalix.marathonbet.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.PrintJob;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MobileActivityTest {
    /**
     * Asset root for the preloader and issue pages; the page constants below are built on it so
     * they equal the URLs the activity loads.
     */
    private static final String WWW = "file:///android_asset/www/";
    private static final String PRELOADER = WWW + "preloader.html";
    private static final String ISSUE_PAGE = WWW + "connection-issue-com.html";
    private static final String UNAVAILABLE_PAGE = WWW + "connection-unavailable-com.html";
    /**
     * Server URL used wherever a test stores or sets a server; the trailing slash matters because
     * refresh appends the page path directly, giving SERVER + "en/live".
     */
    private static final String SERVER = "https://mobile.sportsbook.example/";

    /**
     * Set by each start(); lifecycle tests use it to pause, resume or recreate the activity and to
     * fetch the instance that replaced it.
     */
    private ActivityController<MobileActivity> controller;

    @Before
    public void setUp() {
        // Offline by default, so unless a test calls setOnline(true) first, start-up settles on
        // the unavailable page without trying any server.
        TestNetwork.setOnline(false);
        // Lets the activity's analytics start when the advertising-id service cannot be bound, as
        // on a device without that service.
        TestNetwork.allowAppMetrica();
    }

    private MobileActivity start() {
        // setup() runs the whole launch sequence up to resumed and visible, so the returned
        // activity has already begun choosing a server.
        controller = Robolectric.buildActivity(MobileActivity.class).setup();
        return controller.get();
    }

    private static void awaitServerUrl(MobileActivity activity, String url) throws InterruptedException {
        // Server choice reaches the main thread through its looper, so TestNetwork.await idles it
        // and polls for up to 20 s; the second check confirms the view actually loaded that URL,
        // not just that the activity recorded it.
        TestNetwork.await(() -> url.equals(activity.getCurrentServerUrl()));
        assertEquals(url, activity.getxWalkWebView().getOriginalUrl());
    }

    private static WebView webView(MobileActivity activity) {
        // The Crosswalk view holds a plain WebView as its first child; scripts and the JavaScript
        // interface are read through that WebView's shadow.
        return (WebView) activity.getxWalkWebView().getChildAt(0);
    }

    private static JsInterface bridge(MobileActivity activity) {
        // "Android" is the name page scripts use to reach the bridge.
        return (JsInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    private static String lastScript(MobileActivity activity) {
        // Bridge methods report back to the page by evaluating a script, so the latest one shows
        // what the last call did.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private static void storePersonalDomain(String url) {
        // Writes to the "MobileActivity" file that Activity.getPreferences uses for this class, as
        // the read-back in addPersonalDomainStoresItAndRecreatesTheScreen shows; commit() makes
        // the value visible before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileActivity", Context.MODE_PRIVATE)
                .edit().putString("PersonalDomain", url).commit();
    }

    /** WebView's contents debugging, which the Crosswalk stand-in's "remote-debugging" preference reaches. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed so null means the method was never called; FALSE shows it was called with false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Only records the argument, so the test can see what start-up asked for.
            debugging = enabled;
        }
    }

    // M1: start

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void remoteDebuggingIsOffInABuildThatIsNotDebuggable() {
        start();

        // Needs FALSE, not null: start-up must have switched debugging off explicitly rather than
        // leaving it untouched.
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    // M2: server choice

    @Test
    public void storedPersonalDomainIsLoadedAndKept() throws Exception {
        // Online is needed here, because offline start-up goes to the unavailable page whatever is
        // stored.
        TestNetwork.setOnline(true);
        // Stored before start() so the activity finds it while it is being created.
        storePersonalDomain(SERVER);

        MobileActivity activity = start();

        // The stored domain becomes the current server URL and is loaded into the view.
        awaitServerUrl(activity, SERVER);
    }

    @Test
    public void offlineLoadsTheUnavailableIssuePage() throws Exception {
        // With no active network the activity picks the unavailable page, not the connection-issue
        // page.
        awaitServerUrl(start(), UNAVAILABLE_PAGE);
    }

    @Test
    public void onlineWithNoServerReachableLoadsTheConnectionIssuePage() throws Exception {
        // Online, but no mirror answers from the test JVM, so every candidate fails and the choice
        // falls back to the issue page.
        TestNetwork.setOnline(true);

        awaitServerUrl(start(), ISSUE_PAGE);
    }

    @Test
    public void emptyMirrorListIsSkipped() throws Exception {
        TestNetwork.setOnline(true);
        // The PROD_COM provider list is shared static state; the test swaps its first entry and
        // restores it in finally so other tests see the real list.
        List<String> mirrors = Settings.URL_PROVIDERS.get(Environment.PROD_COM);
        String first = mirrors.get(0);
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Every request gets an empty body, so this provider yields no mirrors.
                    return new MockResponse().setBody("");
                }
            });
            mirrors.set(0, server.url("/mobile-com.json").toString());
            // The first answer, slowed by loading the server's classes, may miss the selector's 1 s timeout.
            DynamicServerSelector.getContent(mirrors.get(0));

            // With the first list empty, the remaining providers are still tried and start-up
            // still ends on the issue page.
            awaitServerUrl(start(), ISSUE_PAGE);
            // The warm-up call above accounts for one request, so more than one shows the selector
            // itself fetched the list too.
            assertTrue(server.getRequestCount() > 1);
        } finally {
            // Restores the shared list even when an assertion above fails.
            mirrors.set(0, first);
        }
    }

    // M3: page bridge

    @Test
    public void updateUrlKeepsThePathAndInjectsDeviceInfo() throws Exception {
        MobileActivity activity = start();

        // A relative path; the activity keeps it in currentUrl so a refresh can append it to the
        // server URL.
        bridge(activity).updateUrl("en/live");

        assertEquals("en/live", activity.currentUrl);
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("window.device_info = '"));
        // The script assigns a quoted Base64 string, so the text between the first and last single
        // quote is cut out, decoded with Android's Base64 and parsed as UTF-8 JSON.
        String encoded = script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''));
        JSONObject deviceInfo = new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8"));
        assertEquals("Android", deviceInfo.getString("systemName"));
        assertEquals("14", deviceInfo.getString("versionNumber"));
    }

    @Test
    public void debugAndRefreshSwipeSwitches() throws Exception {
        MobileActivity activity = start();
        JsInterface bridge = bridge(activity);

        bridge.debug("checked");
        // debug shows its argument as the message of an alert dialog.
        assertEquals("checked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The two calls only flip isSwipeable, the same flag refreshOnlyWhenScrolledToTheTop sets
        // by hand.
        bridge.enableRefreshSwipe();
        assertTrue(activity.isSwipeable);
        bridge.disableRefreshSwipe();
        assertFalse(activity.isSwipeable);
    }

    /**
     * Not a real document; only the byte-for-byte round trip is checked.
     */
    private static final byte[] PDF = "%PDF-1.4 receipt".getBytes();

    @Test
    public void downloadReceiptOpensThePdf() throws Exception {
        MobileActivity activity = start();

        // Receipts come from the page as Base64; DEFAULT adds line breaks, so the decoding side
        // must accept them.
        bridge(activity).downloadReceipt(Base64.encodeToString(PDF, Base64.DEFAULT));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The read grant lets the viewing app open the content URI of the file the activity wrote.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the content resolver proves the URI serves exactly the decoded
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertEquals(new String(PDF), new String(in.readAllBytes()));
        }
        assertEquals("hideSpinner('downloadReceipt');", lastScript(activity));

        // A device without a PDF viewer
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge(activity).downloadReceipt(Base64.encodeToString(PDF, Base64.DEFAULT));
        assertEquals("hideSpinner('downloadReceipt');", lastScript(activity));
    }

    /** The print service: keeps the document handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can reach the adapter after print() returns.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No PrintJob is needed; the test drives the adapter itself.
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printReceiptHandsThePdfToThePrintService() throws Exception {
        MobileActivity activity = start();

        bridge(activity).printReceipt(Base64.encodeToString(PDF, Base64.DEFAULT));

        // Plays the print service: a writable temp file and a request for all pages.
        File out = File.createTempFile("printed", ".pdf");
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY);
        AtomicReference<PageRange[]> written = new AtomicReference<>();
        // The checks right after onWrite rely on the adapter writing and calling onWriteFinished
        // before onWrite returns.
        RecordingPrintManager.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, descriptor,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written.set(pages);
                    }
                });
        assertEquals(new String(PDF), new String(Files.readAllBytes(out.toPath())));
        // The adapter reports back the same ALL_PAGES range it was asked for.
        assertEquals(PageRange.ALL_PAGES, written.get()[0]);
        assertEquals("hideSpinner('printReceipt');", lastScript(activity));
    }

    @Test
    public void addPersonalDomainStoresItAndRecreatesTheScreen() throws Exception {
        MobileActivity activity = start();

        bridge(activity).addPersonalDomain(SERVER);
        // The screen is recreated only once the main looper runs, hence idle() before checking.
        shadowOf(Looper.getMainLooper()).idle();

        // Read through the old instance's getPreferences, the same file storePersonalDomain
        // writes.
        assertEquals(SERVER, activity.getPreferences(Context.MODE_PRIVATE).getString("PersonalDomain", null));
        // The controller now holds a new activity instance.
        assertNotSame(activity, controller.get());
    }

    // M4: loading rules

    @Test
    public void linksOffTheServerGoToTheBrowserUnlessPayment() throws Exception {
        MobileActivity activity = start();
        // The query on the server URL does not stop paths and subdomains of its host from
        // matching.
        activity.setCurrentServerUrl(SERVER + "?dns_discovery=1");
        activity.externalPayments = new String[] {"pay-one.example"};
        ResourceClient client = new ResourceClient(activity);
        XWalkView view = activity.getxWalkWebView();

        // false keeps the load in the view: a path on the server, a subdomain of its host and a
        // listed payment host all stay.
        assertFalse(client.shouldOverrideUrlLoading(view, SERVER + "en/live"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://live.mobile.sportsbook.example/"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay-one.example/checkout"));
        // An unrelated host returns true and opens in the browser through a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.example/", intent.getDataString());

        // This URL is handled inside the app: true is returned, the preloader is loaded and no
        // activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://mts.ru/pay"));
        assertEquals(PRELOADER, view.getOriginalUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorsAndCertificates() throws Exception {
        MobileActivity activity = start();
        ResourceClient client = new ResourceClient(activity);
        XWalkView view = activity.getxWalkWebView();

        // -2 and -8 are the WebView error codes for a failed host lookup and a timeout; the first
        // leads to the unavailable page, the second to the preloader and a new choice.
        client.onReceivedLoadError(view, -2, "host lookup", SERVER);
        assertEquals(UNAVAILABLE_PAGE, view.getOriginalUrl());
        client.onReceivedLoadError(view, -8, "timeout", SERVER);
        assertEquals(PRELOADER, view.getOriginalUrl());

        AtomicReference<Boolean> proceed = new AtomicReference<>();
        // The callback records the decision; FALSE means the load is cancelled on a certificate
        // error.
        client.onReceivedSslError(view, proceed::set, null);
        assertEquals(Boolean.FALSE, proceed.get());
    }

    @Test
    public void serverPageAfterThePreloaderClearsTheHistory() throws Exception {
        MobileActivity activity = start();
        XWalkView view = activity.getxWalkWebView();

        // Loading the server right after the preloader leaves the server page as the only history
        // entry, at index 0.
        view.load(PRELOADER, null);
        view.load(SERVER, null);

        XWalkNavigationHistory history = view.getNavigationHistory();
        assertEquals(0, history.getCurrentIndex());
        assertEquals(SERVER, history.getItemAt(0).getUrl());
    }

    // M5: pull to refresh

    @Test
    public void refreshReloadsTheServerWithTheCurrentPath() throws Exception {
        MobileActivity activity = start();
        // Example: server "SERVER?dns_discovery=1" and path "en/live" reload as SERVER +
        // "en/live", with the query dropped.
        activity.setCurrentServerUrl(SERVER + "?dns_discovery=1");
        activity.currentUrl = "en/live";
        activity.getxWalkWebView().load(SERVER, null);

        activity.onRefresh();

        assertEquals(SERVER + "en/live", activity.getxWalkWebView().getOriginalUrl());
    }

    @Test
    public void refreshOnlyWhenScrolledToTheTop() throws Exception {
        MobileActivity activity = start();
        // Swiping is enabled first so the scroll answer decides the result.
        activity.isSwipeable = true;

        // The check is asynchronous: each call asks the page for its scroll position and returns
        // the answer received so far, so this first call only starts a query.
        activity.canSwipeRefreshChildScrollUp();
        // "0.5" means the page is not at the top, so the child can scroll up and refresh is
        // blocked; "0" below means the top, so refresh is allowed.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("0.5");
        assertTrue(activity.canSwipeRefreshChildScrollUp());
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertFalse(activity.canSwipeRefreshChildScrollUp());
    }

    @Test
    public void refreshOnAnIssuePageChoosesAgain() throws Exception {
        MobileActivity activity = start();
        // Waits until the offline start has settled on the unavailable page.
        awaitServerUrl(activity, UNAVAILABLE_PAGE);

        activity.onRefresh();

        // Refreshing an issue page starts a fresh choice, shown by the preloader, instead of
        // reloading the issue page.
        assertEquals(PRELOADER, activity.getxWalkWebView().getOriginalUrl());
    }

    // M6: lifecycle

    @Test
    public void resumeOnAnIssuePageChoosesAgain() throws Exception {
        MobileActivity activity = start();
        awaitServerUrl(activity, UNAVAILABLE_PAGE);

        // Resuming while an issue page is shown also starts a fresh choice.
        controller.pause().resume();

        assertEquals(PRELOADER, activity.getxWalkWebView().getOriginalUrl());
    }

    @Test
    public void serverUrlSurvivesRecreate() throws Exception {
        MobileActivity activity = start();
        // Set directly rather than chosen; recreate() must carry it over to the new instance.
        activity.setCurrentServerUrl(SERVER);

        controller.recreate();

        assertNotSame(activity, controller.get());
        assertEquals(SERVER, controller.get().getCurrentServerUrl());
    }
}
