/*
 * Chooses the server URL the web view should load for an Environment and loads it, with the
 * network probing done off the UI thread as an AsyncTask. onPreExecute shows a bundled preloader
 * page, doInBackground picks the URL, and onPostExecute stores it on the activity and loads it.
 * The order is: offline gives the second local issue page, then a saved personal domain, then a
 * lone configured mirror used directly, and otherwise getServerUrl tries DNS SRV hosts, then
 * encrypted mirror lists, then local issue pages. A candidate host is accepted only when its
 * version.js contains "API:", which also refreshes the activity's external payments list. All
 * helpers share the static activity field, so the activity given to the most recently built
 * selector is the one every helper uses.
 */
package com.selsalix.marathonbet.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DynamicServerSelector extends AsyncTask<Environment, Void, String> {
    private static final String TAG = DynamicServerSelector.class.getName();
    private static final Map<Environment, String> DNS_HASH = Settings.DNS_PROVIDERS;
    private static final Map<Environment, List<String>> MIRRORS_HASH = Settings.URL_PROVIDERS;
    /**
     * Index 0 of each list is loaded when online and index 1 when offline.
     */
    private static final Map<Environment, List<String>> LOCAL_ISSUE_ASSETS = Settings.ISSUE_PAGE_ASSET;
    /**
     * Static and overwritten by every constructor call, which is what lets the static helpers
     * reach the activity.
     */
    private static MobileActivity mobileActivity;
    /**
     * Hex strings that decode turns, through parseHexBin, into the AES key and IV for mirror
     * entries; 32 hex characters give 16 bytes each.
     */
    private static final String KEY = "EFF74A0CF1990669A95C7455A036DFC7";
    private static final String IV = "47A2FDC33C88B8524036BAA65766057A";

    public DynamicServerSelector(MobileActivity activity) {
        super();
        mobileActivity = activity;
    }
    @Override
    @SafeVarargs
    protected final String doInBackground(Environment... env) {
        String serverUrl;
        try {
            // Waits one second before any check; an interrupt only prints the trace and selection
            // carries on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the first argument is used, so execute must be given at least one Environment or
        // this index throws.
        Environment environment = env[0];

        if (!isOnline()) {
            serverUrl = LOCAL_ISSUE_ASSETS.get(environment).get(1);
        } else {
            String personalDomain = getPersonalDomain();
            // A saved personal domain is used as stored, without appending currentUrl and without
            // the version.js check.
            if (personalDomain != null && !personalDomain.isEmpty()) {
                serverUrl = personalDomain;
            } else {
                // With exactly one mirror that mirror plus currentUrl is loaded without probing;
                // an empty list makes get(0) throw.
                if (MIRRORS_HASH.get(environment).size() > 1) {

                    serverUrl = getServerUrl(environment);
                } else {
                    serverUrl = MIRRORS_HASH.get(environment).get(0) + mobileActivity.currentUrl;
                }
            }
        }
        return serverUrl;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        mobileActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the bundled preloader page while the background probing runs.
                mobileActivity.getxWalkWebView().load("file:///android_asset/www/preloader.html", null);
            }
        });
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so the web view can be loaded here directly.
        mobileActivity.setCurrentServerUrl(result);
        mobileActivity.getxWalkWebView().load(result, null);
    }

    private static String getServerUrl (Environment environment) {
        String serverUrl = null;

        // DNS discovery runs only for environments that have an SRV name; the first host passing
        // checkUrl wins and is marked with "?dns_discovery=1" after currentUrl.
        if (DNS_HASH.containsKey(environment)) {
            List<String> hostList = lookup(DNS_HASH.get(environment));
            for(String host : hostList) {
                if (checkUrl(host)) {
                    return host.trim() + mobileActivity.currentUrl + "?dns_discovery=1";
                }
            }
        }
        List<String> mirrorList = MIRRORS_HASH.get(environment);
        for(String mirror : mirrorList) {
            String content = getContent(mirror);
            // The length check keeps the substring valid; for content "[]" it yields an empty
            // string, split gives one empty element, decode fails on it and returns null, so it is
            // skipped.
            if (content != null && content.length() > 1) {
                // content is a JSON-like list of quoted, encrypted mirror URLs
                List<String> parsedData = Arrays.asList(content.substring(1, content.length() - 1).replaceAll("\"", "").replaceAll(" ", "").split(","));
                for (String element : parsedData) {

                    // Each entry is Base64 AES ciphertext; entries that fail to decrypt come back
                    // null and are skipped.
                    String url = decode(element, KEY, IV);
                    if (url != null) {
                        if (checkUrl(url)) {
                            return url.trim() + mobileActivity.currentUrl + "?json_discovery=1";
                        }
                    }

                }
            }
        }

        // Connectivity is checked again here because the probes above can take several seconds.
        if (isOnline()) {
            serverUrl = LOCAL_ISSUE_ASSETS.get(environment).get(0);
        } else {
            serverUrl = LOCAL_ISSUE_ASSETS.get(environment).get(1);
        }
        return serverUrl;
    }

    private static ArrayList<String> lookup (String dns) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // run returns null when the lookup fails or has no answers, which gives the empty
            // list.
            Lookup lookup = new Lookup(dns, Type.SRV);
            Record[] records = lookup.run();
            if (records == null) {
                return list;
            }
            String record;
            for (Record value : records) {
                SRVRecord srvRecord = (SRVRecord) value;
                record = srvRecord.getTarget().toString();

                // strip the trailing dot of the fully qualified target name
                String hostname = (srvRecord.getPort() == 443 ? "https://" : "http://") + record.substring(0, record.length() - 1);

                list.add(hostname + "/");
            }
         } catch (TextParseException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String getContent(String path) {
        URLConnection con = null;
        String parsedData = null;
        try {
            URL url = new URL(path);
            if (path.startsWith("https:")) {
                con = (HttpsURLConnection) url.openConnection();
            } else {
                con = url.openConnection();
            }
            // Returns null when the URL is malformed or the connection cannot be opened or read.
            parsedData = parseContent(con);
        } catch (IOException e) {
            Log.d(TAG, "getContent error");
        }
        return parsedData;
    }

    private static String parseContent(URLConnection con) {
        String content = "";
        if (con != null) {
            try {
                // Timeouts must be set before getInputStream; with one second each, an unreachable
                // candidate costs about a second.
                con.setConnectTimeout(1000);
                con.setReadTimeout(1000);
                try (BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while (( line = input.readLine()) != null) {
                        // Lines are joined without separators, which is enough for the one-line
                        // JSON and version checks.
                        content += line;
                    }
                }
                return content;
            } catch (IOException e) {
                Log.d(TAG, "parseContent IOException");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Replaces the activity's externalPayments only when a non-empty JSON array parses; null
     * content, bad JSON or an empty array leave the previous value in place.
     */
    private static void loadExternalPaymentsList(String path) {
        String paymentJSON = getContent(path);
        try {
            JSONArray externalPaymentList = new JSONArray(paymentJSON);
            int jsonLength = externalPaymentList.length();
            if (jsonLength > 0) {
                String[] payments = new String[jsonLength];
                for(int i = 0; i < externalPaymentList.length(); i++){
                    payments[i] = externalPaymentList.getString(i);
                }
                mobileActivity.externalPayments = payments;
            }
        } catch (Exception e) {
            Log.d(TAG, "loadExternalPaymentsList JSONException");
            e.printStackTrace();
        }
    }
    private static String decode (String encrypted, String key, String iv) {
        String result  = null;
        try {
            byte[] keybytes = parseHexBin(key);
            byte[] ivbytes = parseHexBin(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV spec takes only the first cipher block size of bytes (16 for AES) from the IV
            // array; a 16-byte key gives AES-128.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keybytes, "AES"), new IvParameterSpec(ivbytes, 0, cipher.getBlockSize()));

            // Any failure here, such as bad Base64, a wrong key or bad padding, is logged and
            // turns into a null result.
            byte[] debase64  = Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT);
            result = new String(cipher.doFinal(debase64), "UTF-8");

        } catch (Exception e) {
            Log.d(TAG, "decode error");
        }
        return result;

    }

    /**
     * Reads two hex digits per byte: "0AFf" gives 0*16+10 = 10 and 15*16+15 = 255, stored as the
     * byte -1; odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] parseHexBin(String s) {
        int len = s.length();

        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
        }

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(s.charAt(i));
            int l = hexToBin(s.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
            }

            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    /**
     * Accepts upper and lower case digits and returns -1 as the marker for anything else.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        return -1;
    }
    private static boolean checkUrl(String path) {
        boolean result = false;
        try {
            URL url = new URL(path);
            // The file name is appended directly, so the host must end with "/", as lookup
            // guarantees for DNS hosts.
            String content = getContent(url + "version.js");
            if (content != null) {
                result = content.contains("API:");
            }
            if (result) {
                // A host that passes also becomes the source of the external payments list,
                // fetched from the same base URL.
                loadExternalPaymentsList(url + "payment.json");
            }
        } catch (IOException e) {
            Log.d(TAG, "checkUrl error");
        }
        return result;
    }

    private static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mobileActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // No active network gives a null NetworkInfo, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    private static String getPersonalDomain() {
        SharedPreferences sPref = mobileActivity.getPreferences(Context.MODE_PRIVATE);
        // Reads the activity's own preferences, the same store and key that
        // JsInterface.addPersonalDomain writes; null when nothing was saved.
        return sPref.getString("PersonalDomain", null);
    }

}
