/*
 * Tests WebViewActivity, a plain WebView screen with its own mirror choice through ServerSelector,
 * its bridge, navigation rules, console handling and a location check. Each test has its own
 * MockWebServer as a mirror, either started by startMirror with a MirrorDispatcher or filled with
 * queued answers, and shut down in tearDown. Most tests first start offline and wait for the
 * unavailable page, so the initial choice has ended before the test drives the selector or the
 * clients directly. The location tests replace the geocoder with a shadow that answers with a
 * fixed country.
 */
package com.selsalix.marathonbet.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.hla.DnssecResolverApi;
import org.minidns.source.DnsDataSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String ASSETS = "file:///android_asset/";

    /**
     * JUnit creates a new instance per test, so each test gets a fresh server; tearDown shuts it
     * down whether or not it was started.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        TestNetwork.setOnline(false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String lastUrl(WebViewActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow records the last URL passed to loadUrl, which is how choice results are
        // observed.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void awaitUrl(WebViewActivity activity, String url) throws InterruptedException {
        // Choice results reach the main looper from other threads, so this polls with
        // TestNetwork.await.
        TestNetwork.await(() -> url.equals(lastUrl(activity)));
    }

    /** A mirror whose version.js holds the given body and whose payment.json lists two systems. */
    private String startMirror(String versionJs) throws Exception {
        // The dispatcher must be set before start(); payment.json answers with a JSON array of two
        // hosts.
        server.setDispatcher(new TestNetwork.MirrorDispatcher(versionJs, "[\"pay-one.example\", \"pay-two.example\"]"));
        server.start();
        // Root URL with its trailing slash, the form the activity loads and records as its mirror.
        return server.url("/").toString();
    }

    private WebViewActivity startWithoutChoice() throws InterruptedException {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        // Offline start-up ends on the unavailable page; waiting for it keeps that first choice
        // from overlapping with what the test does next.
        awaitUrl(activity, ASSETS + "connection-unavailable-com.html");
        return activity;
    }

    // W2: mirror choice

    @Test
    public void personalDomainIsChosenAndItsPaymentSystemsLoaded() throws Exception {
        // A version.js defining VERSION lets the mirror pass validation, unlike the one in
        // mirrorWithoutVersionIsRejected.
        String mirror = startMirror("window.VERSION = '42';");
        // Stored before the activity starts so the first choice finds it.
        new PersonalDomain(RuntimeEnvironment.getApplication()).add(mirror);

        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);

        awaitUrl(activity, mirror);
        assertEquals(mirror, activity.getCurrentMirror());
        // The payment list is fetched from the chosen mirror.
        assertEquals(Arrays.asList("pay-one.example", "pay-two.example"), activity.getExternalPaymentSystems());
    }

    @Test
    public void noMirrorOfflineShowsUnavailabilityPage() throws Exception {
        WebViewActivity activity = startWithoutChoice();

        // No mirror is recorded when none was chosen.
        assertEquals(null, activity.getCurrentMirror());
    }

    @Test
    public void jsonMirrorListIsDecodedWithTheProjectKey() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        ServerSelector selector = activity.getServerSelector();
        // Encrypts sample URLs with the selector's own key and vector, both hex strings turned
        // into bytes, using AES-CBC with PKCS5 padding, so the list has the form the selector
        // decodes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(ServerSelectorKt.byteArrayFromHex(selector.getDecoderKey()), "AES"),
                new IvParameterSpec(ServerSelectorKt.byteArrayFromHex(selector.getDecoderVector())));
        String first = Base64.getEncoder().encodeToString(cipher.doFinal("https://a.example/".getBytes()));
        String second = Base64.getEncoder().encodeToString(cipher.doFinal("https://b.example/?lang=en".getBytes()));
        // The queued answer is a JSON array of Base64 ciphertexts.
        server.enqueue(new MockResponse().setBody("[\"" + first + "\", \"" + second + "\"]"));
        server.start();

        ArrayList<String> urls = selector.resolveJson(server.url("/mobile-com.json").toString());

        // Each decoded URL gains json_discovery=1: after "?" when it had no query, after "&" when
        // it had one.
        assertEquals(Arrays.asList("https://a.example/?json_discovery=1",
                "https://b.example/?lang=en&json_discovery=1"), urls);
    }

    @Test
    public void srvLookupThatTimesOutGivesNoMirrors() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        TestNetwork.setOnline(true);
        // The resolver client is a shared singleton; its data source is swapped so every query
        // times out, and restored in finally.
        DnsDataSource dns = DnssecResolverApi.INSTANCE.getClient().getDataSource();
        DnssecResolverApi.INSTANCE.getClient().setDataSource(new DnsDataSource() {
            @Override
            public DnsMessage query(DnsMessage message, InetAddress address, int port) throws IOException {
                throw new SocketTimeoutException("no answer");
            }
        });
        try {
            // A timed-out lookup yields an empty list rather than an exception.
            assertEquals(Collections.emptyList(), activity.getServerSelector().resolveSrv("_mobile._tcp.mirrors.example"));
        } finally {
            DnssecResolverApi.INSTANCE.getClient().setDataSource(dns);
        }
    }

    @Test
    public void mirrorWithoutVersionIsRejected() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        String mirror = startMirror("var API = {};");

        assertFalse(activity.getServerSelector().validateMirror(mirror));
        // A rejected mirror leaves the payment systems null, not an empty list.
        assertEquals(null, activity.getExternalPaymentSystems());
    }

    // W3: page bridge

    @Test
    public void addPersonalDomainStoresItAndChoosesAgain() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        String mirror = startMirror("window.VERSION = '42';");

        // Stores the domain and starts a new choice, which now finds the stored mirror.
        activity.getJavascriptInterface().addPersonalDomain(mirror);

        assertEquals(mirror, activity.getPersonalDomain().get());
        awaitUrl(activity, mirror);
    }

    @Test
    public void executeScriptRunsTheAssetScript() throws Exception {
        WebViewActivity activity = startWithoutChoice();

        // "captcha" selects an asset script; its text calls back into the bridge for the secret
        // key.
        activity.getJavascriptInterface().executeScript("captcha");

        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("setSecretKey(Android.getSecretKey())"));
    }

    // W4: navigation

    @Test
    public void navigationIsRoutedByItsRules() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        WebView webView = activity.findViewById(R.id.webview);
        // The client installed on the WebView, cast to the app's type to reach shouldOverrideUrl.
        ViewClient client = (ViewClient) shadowOf(webView).getWebViewClient();
        activity.setExternalPaymentSystems(new ArrayList<>(Collections.singletonList("pay-one.example")));
        activity.setDesktopUrl("https://www.sportsbook.example");
        activity.setCurrentMirror("https://mobile.sportsbook.example/");

        // false keeps the load in the WebView: a payment host, an unrelated host and the mirror
        // stay, while the desktop site returns true.
        assertFalse(client.shouldOverrideUrl("https://pay-one.example/checkout"));
        assertTrue(client.shouldOverrideUrl("https://www.sportsbook.example/en/"));
        assertFalse(client.shouldOverrideUrl("https://news.example/"));
        assertFalse(client.shouldOverrideUrl("https://mobile.sportsbook.example/en/live"));

        assertTrue(client.shouldOverrideUrl("mailto:support@sportsbook.example"));
        // mailto links are handed to a mail app through ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrl("https://chats.viber.com/sportsbook"));
        // The chat link opens through a VIEW intent with the same URL.
        Intent viber = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viber.getAction());
        assertEquals("https://chats.viber.com/sportsbook", viber.getDataString());

        // A mobile host with a punterHash query saves the host after "mobile." as the personal
        // domain link, e.g. "mobile.abc123.example" gives "abc123.example"; it is held on the
        // companion object.
        client.shouldOverrideUrl("https://mobile.abc123.example/?punterHash=1");
        assertEquals("abc123.example", WebViewActivity.Companion.getPersonalDomainLink());
    }

    @Test
    public void finishedPageRunsCaptchaThenDesktopScript() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        WebView webView = activity.findViewById(R.id.webview);

        // Only the last evaluated script is visible, so finding the desktop-URL call there shows
        // it ran after the captcha script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.sportsbook.example/");

        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.setDesktopUrl"));
    }

    // W5: console

    @Test
    public void disconnectedConsoleMessageShowsConnectionIssuePageWhenOnline() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        WebView webView = activity.findViewById(R.id.webview);
        // Online only after start-up, so the first choice still ended on the unavailable page.
        TestNetwork.setOnline(true);

        // A disconnected error while the device is online leads to the connection-issue page, not
        // the unavailable one.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "net::ERR_INTERNET_DISCONNECTED", "https://mobile.sportsbook.example/", 1,
                ConsoleMessage.MessageLevel.ERROR));

        assertEquals(ASSETS + "connection-issue-com.html", lastUrl(activity));
    }

    // W6: location gate

    private static Location location() {
        // The geocoder shadow ignores the coordinates; any fixed point will do.
        Location location = new Location("network");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        return location;
    }

    /** The device's geocoder, answering every location with an address in one country. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static, so each test sets it before calling onLocationChanged.
         */
        static String countryCode;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the country code is set on the address.
            Address address = new Address(Locale.UK);
            address.setCountryCode(countryCode);
            return Collections.singletonList(address);
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the dialog was built but not shown.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void addressInGreatBritainLoadsTheApp() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        ServerSelector first = activity.getServerSelector();
        CountryGeocoder.countryCode = "GB";

        // A British address starts over with a new ServerSelector; still offline, the new choice
        // ends on the unavailable page again.
        activity.onLocationChanged(location());

        assertNotSame(first, activity.getServerSelector());
        awaitUrl(activity, ASSETS + "connection-unavailable-com.html");
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void addressElsewhereShowsForbiddenRegionDialog() throws Exception {
        WebViewActivity activity = startWithoutChoice();
        CountryGeocoder.countryCode = "FR";

        activity.onLocationChanged(location());

        // Any other country gets the forbidden-region dialog.
        assertEquals(activity.getString(R.string.location_forbidden_region), dialogMessage());
    }

    @Test
    public void deniedPermissionOffersTheAppSettings() throws Exception {
        WebViewActivity activity = startWithoutChoice();

        // Simulates the user denying fine location.
        activity.onRequestPermissionsResult(WebViewActivity.PERMISSION_ACCESS_FINE_LOCATION,
                new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.location_turn_on), dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is only seen after the main looper runs, so the looper is idled
        // before reading the started intent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens this app's details page in the system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
