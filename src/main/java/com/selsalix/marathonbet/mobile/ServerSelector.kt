/*
 * Finds a reachable server for a WebView activity and reports the result back to it on the UI
 * thread. start() runs on a background thread and tries candidates in a fixed order: the
 * activity's personal domain, URLs built from DNSSEC SRV lookups, URLs decrypted from JSON mirror
 * lists, then the default server URL. A candidate passes only if validateMirror fetches its
 * /version.js and finds "window.VERSION"; that check also loads /payment.json into the activity.
 * The first passing URL becomes currentMirror, and if none pass, defineErrorPage shows an error
 * page chosen by connectivity. Every HTTP call is a blocking OkHttp execute, which is why start()
 * moves the work off the UI thread.
 */
package com.selsalix.marathonbet.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.URI
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.minidns.hla.DnssecResolverApi

/**
 * The primary constructor leaves srvName and jsonMirrors null, so start() skips the SRV and JSON
 * stages and tries only the personal domain and the server URL.
 */
class ServerSelector(activity: WebViewActivity,
                     server: String, errors: ErrorPageSet) {
    val TAG: String = "ServerSelector"

    val client: OkHttpClient = OkHttpClient()

    var webViewActivity: WebViewActivity? = null
    var srvName :String? = null
    var jsonMirrors :Array<String>? = null
    var serverUrl :String? = null
    var pageSet :ErrorPageSet? = null

    /**
     * Hex strings that decodeMirror turns into bytes with byteArrayFromHex on every call: this one
     * is the AES key, and decoderVector is the IV.
     */
    val decoderKey: String = "EFF74A0CF1990669A95C7455A036DFC7"
    val decoderVector: String = "47A2FDC33C88B8524036BAA65766057A"

    /**
     * Runs after the primary constructor and the init block, so all five nullable fields are set
     * and the SRV and JSON stages become active.
     */
    constructor(activity: WebViewActivity, srv: String,
                json: Array<String>, server: String, errors: ErrorPageSet
    )
    : this(activity, server, errors) {
        srvName = srv

        jsonMirrors = json
    }


    init {
        this.webViewActivity = activity
        this.serverUrl = server
        this.pageSet = errors
    }


    fun resolveSrv(name: String): ArrayList<String> {
        val resolvedUrls = ArrayList<String>()

        val result = try {
            if (isOnline()) DnssecResolverApi.INSTANCE.resolveSrv(name) else null
        } catch (e: IOException) {
            Log.e(TAG, "resolveSrv name: $name", e)
            null
        }
        if (result != null && result.wasSuccessful()) {
            result.answers?.forEach { srv ->
                val scheme = if (srv.port == 443) "https://" else "http://"
                val url = "$scheme${srv.target}/?dns_discovery=1"
                if (!resolvedUrls.contains(url)) resolvedUrls.add(url)
            }
        }

        return resolvedUrls
    }


    fun resolveJson(mirror: String): ArrayList<String> {
        val resolvedUrls = ArrayList<String>()

        val request = Request.Builder()
            .url(mirror)
            .build()

        try {
            client.newCall(request).execute()?.use { it.takeIf { it.isSuccessful }?.body()?.string() }?.let { rawResponse ->
                val mirrorsJson = JSONArray(rawResponse)

                for (i in 0 until mirrorsJson.length()) {
                    val encodedMirror = mirrorsJson.get(i) as String
                    val decodedMirror = decodeMirror(encodedMirror)
                    val mirrorUrl = StringBuilder(decodedMirror.trim()).apply {
                        append(decodedMirror.contains('?').let { if (it) '&' else '?' })
                        append("json_discovery=1")
                    }.toString()

                    if (!resolvedUrls.contains(mirrorUrl)) resolvedUrls.add(mirrorUrl)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "resolveJson url: $mirror", e)
        }

        return resolvedUrls
    }


    /**
     * Uses AES/CBC/PKCS5Padding with an IV taken from the first blockSize bytes (16 for AES) of
     * decoderVector. The plaintext bytes become a String in the platform default charset.
     */
    fun decodeMirror(encoded: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val encryptionKey: Key = SecretKeySpec(decoderKey.byteArrayFromHex(), "AES")
        val bytesVector: ByteArray = decoderVector.byteArrayFromHex()

        val blockSize = cipher.blockSize
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, IvParameterSpec(bytesVector, 0, blockSize))
        return String(cipher.doFinal(Base64.decode(encoded.toByteArray(), Base64.DEFAULT)))
    }


    fun validateMirror(mirror: String): Boolean {
        var hasValidVersion = false
        val url = URI(mirror)

        val versionUrl = URI(url.scheme, url.authority, "/version.js", url.query, url.fragment)
        val versionRequest = Request.Builder()
            .url(versionUrl.toString())
            .build()

        try {
            hasValidVersion = client.newCall(versionRequest).execute()
                ?.use { it.takeIf { it.isSuccessful }?.body()?.string() }
                ?.let {
                    it.contains("window.VERSION")
                } ?: false

            // Only a mirror that passes triggers the payment preload, which builds its URL the
            // same way with /payment.json.
            if (hasValidVersion) {
                val paymentUrl = URI(url.scheme, url.authority, "/payment.json", url.query, url.fragment)
                preloadExternalPaymentSystems(paymentUrl.toString())
            }
        } catch (e: Throwable) {
            Log.e(TAG, "validateMirror url: $versionUrl", e)
        }

        return hasValidVersion
    }

    /**
     * Replaces the activity's externalPaymentSystems only when the response is 2xx and parses as a
     * string array. On any failure the previous value stays. The assignment happens on the calling
     * background thread, not through runOnUiThread.
     */
    fun preloadExternalPaymentSystems(paymentJsonUrl: String) {
        val request = Request.Builder()
            .url(paymentJsonUrl)
            .build()

        try {
            client.newCall(request).execute()?.use { it.takeIf { it.isSuccessful }?.body()?.string() }?.let { rawResponse ->
                val externalPaymentSystems = ArrayList<String>()

                val paymentJson = JSONArray(rawResponse)
                for (i in 0 until paymentJson.length()) {
                    externalPaymentSystems.add(paymentJson.get(i) as String)
                }
                webViewActivity?.externalPaymentSystems = externalPaymentSystems
            }
        } catch (e: Throwable) {
            Log.e(TAG, "preloadExternalPaymentSystems url: $paymentJsonUrl", e)
        }
    }

    /**
     * Returns false when there is no activity or no active network.
     */
    fun isOnline(): Boolean {
        val activity = webViewActivity ?: return false
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    fun start() {
        webViewActivity?.showPreloader()

        // Try the personal domain, then SRV records, then JSON mirror lists, then the default server
        Thread(Runnable {
            // This flag is shared by the stages. Each later stage runs only while it is false, so
            // the first validated URL wins and the remaining candidates are never fetched.
            var isSuccess = false

            webViewActivity?.personalDomain?.takeIf { it.exists() }?.get()?.let {
                isSuccess = validateMirror(it)
                // currentMirror is always written on the UI thread, while validation keeps running
                // on this worker thread.
                if (isSuccess) webViewActivity?.run { runOnUiThread { currentMirror = it } }
            }

            srvName?.takeIf { srvName -> !isSuccess && srvName.isNotEmpty() }?.let { srvName ->
                val resolvedUrls = resolveSrv(srvName)
                for (validUrl in resolvedUrls) {
                    isSuccess = validateMirror(validUrl)
                    if (isSuccess) {
                        webViewActivity?.run { runOnUiThread { currentMirror = validUrl } }
                        break
                    }
                }
            }

            jsonMirrors?.takeIf { !isSuccess }?.let { mirrors ->
                for (mirror in mirrors) {
                    val rawUrls = resolveJson(mirror)
                    for (rawUrl in rawUrls) {
                        isSuccess = validateMirror(rawUrl)
                        if (isSuccess) {
                            webViewActivity?.run { runOnUiThread { currentMirror = rawUrl } }
                            break
                        }
                    }
                    if (isSuccess) break
                }
            }

            serverUrl?.takeIf { !isSuccess }?.let {
                isSuccess = validateMirror(it)
                if (isSuccess) webViewActivity?.run { runOnUiThread { currentMirror = serverUrl } }
            }

            // Called on every path. On success it does nothing.
            defineErrorPage(isSuccess)
        }).start()
    }

    /**
     * Shows nothing when resolved is true. Otherwise it shows connectionIssuePage if isOnline() is
     * true and unavailabilityPage if it is false. That check runs on the UI thread when the page
     * is shown.
     */
    fun defineErrorPage(resolved: Boolean) {
        (if (resolved) null else pageSet)?.let { pageSet ->
            webViewActivity?.let { webViewActivity ->
                webViewActivity.runOnUiThread {
                    webViewActivity.showErrorPage(if (isOnline()) pageSet.connectionIssuePage else pageSet.unavailabilityPage)
                }
            }
        }
    }
}

/**
 * Maps '0'-'9' to 0-9 and uppercase 'A'-'F' to 10-15. Anything else, including lowercase letters,
 * gives -1.
 */
fun Char.intFromHex(): Int {
    return if ('0' <= this && '9' >= this) {
        (this - '0')
    } else if ('A' <= this && 'F' >= this) {
        (this - 'A' + 10)
    } else {
        -1
    }
}

/**
 * Each pair of characters gives one byte, high nibble first, so "4A" becomes 16*4+10 = 74. A pair
 * with a non-hex character is skipped, and its byte stays 0.
 */
fun String.byteArrayFromHex(): ByteArray {
    val result = ByteArray(length / 2)

    toUpperCase().let { str -> // uppercase so hex digits match regardless of case
        for (i in 0 until length step 2) {
            val n1 = str[i].intFromHex()
            val n2 = str[i + 1].intFromHex()

            if (n1 == -1 || n2 == -1) {
                continue
            }

            result[i / 2] = (16 * n1 + n2).toByte()
        }
    }

    return result
}
