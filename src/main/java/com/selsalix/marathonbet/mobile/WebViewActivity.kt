/*
 * Hosts the app's web content in one WebView and, in some builds, lets it load only for devices
 * located in Great Britain or Belarus. onCreate sets up the WebView, shows a local preloader and
 * starts the location check. In PROD_COUK and PROD_BY builds with GEO_GATE on, the check needs
 * fine-location permission and a location, taken from the last known fix or from one network
 * update. That location is geocoded to a country code, and only GB or BY reaches loadWebView;
 * anything else gets a blocking dialog. loadWebView builds a ServerSelector and starts it, and
 * assigning currentMirror loads the chosen URL and records its host in the shared mirrorLink.
 */
package com.selsalix.marathonbet.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.webkit.WebView
import java.io.IOException
import java.util.Locale

/**
 * Passing this activity to requestSingleUpdate works because it is a LocationListener, and
 * ChromeClient(this) gets it as an IChromeClientError whose callback is defineErrorPage.
 */
class WebViewActivity : AppCompatActivity(), LocationListener, ChromeClient.IChromeClientError {

    val captchaKey = "YOUR_CAPTCHA_KEY"

    var javascriptInterface: JavascriptInterface? = null
    var externalPaymentSystems: ArrayList<String>? = null
    var desktopUrl: String? = null
    private var locationManager: LocationManager? = null


    var personalDomain: PersonalDomain? = null
    /**
     * The setter loads the new URL into the WebView before storing it, then stores the host part
     * (from defineLink) in the companion's mirrorLink, which every instance shares.
     */
    var currentMirror: String? = null
        set(value) {
            val webView = findViewById<WebView>(R.id.webview)
            webView.loadUrl(value)
            field = value
            mirrorLink = defineLink(field)
        }

    var serverSelector: ServerSelector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // This must come before configureWebView, which registers the interface only when it is
        // non-null.
        javascriptInterface = JavascriptInterface(this)
        personalDomain = PersonalDomain(this)

        configureWebView()

        // The preloader stays visible while the location check and server selection run.
        showPreloader()

        checkUKLocationPermission()
    }

    /**
     * Starts loading the app through the server selector
     */
    fun loadApp() {
        // Does nothing until loadWebView has created serverSelector.
        serverSelector?.start()

    }

    /**
     * Shows preloader from local assets
     */
    fun showPreloader() {
        val webView = findViewById<WebView>(R.id.webview)
        webView.loadUrl(assetsPath + "preloader.html")
    }

    /**
     * Shows error page from local assets
     * @param errorPage not qualified file name of error page
     */
    fun showErrorPage(errorPage: String) {
        val webView = findViewById<WebView>(R.id.webview)
        webView.loadUrl(assetsPath + errorPage)
    }

    /**
     * Defines link for request
     * @param url must contain mirror
     */
    fun defineLink(url: String?): String? {
        val firstIndex = url?.let { it.indexOf(MIRROR_FIRST_INDEX_KEY) + MIRROR_FIRST_INDEX_KEY.length } ?: 0
        // Keeps the text up to the first '/', giving "example.com" in the example above, so a '/'
        // must follow the host.
        return url?.substring(firstIndex)?.let { it.substring(0, it.indexOf("/")) }
    }

    /**
     * Defines error page
     */
    override fun defineErrorPage() {
        // Error-page handling is left to the server selector.
        serverSelector?.defineErrorPage(false)
    }

    //region location

    /**
     * Checks location permissions and starts in case of success
     */
    private fun checkUKLocationPermission() {
        // GEO_GATE is "false" in this build, so the permission request below runs only in a build
        // that sets it to "true".
        val on = java.lang.Boolean.parseBoolean(BuildConfig.GEO_GATE)
        // The location check runs only in the .couk and .by builds. Otherwise it is skipped and
        // loading starts directly.
        if (BuildConfig.ENV == Settings.Environment.PROD_COUK.name || BuildConfig.ENV == Settings.Environment.PROD_BY.name) {
            // When the gate is off, location is never checked and loading starts at once.
            if (on) {
                if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The user's answer comes back in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            PERMISSION_ACCESS_FINE_LOCATION
                    )
                } else {
                    checkLocation()
                }
            } else {
                loadWebView()
            }
        } else {
            loadWebView()
        }
    }

    /**
     * Handles the result of the settings window
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // openSettings and startDetailsSettings both use REQUEST_CODE, so returning from
            // either settings screen ends up here.
            REQUEST_CODE ->                 // handle result of the settings window
                if (BuildConfig.ENV == Settings.Environment.PROD_COUK.name || BuildConfig.ENV == Settings.Environment.PROD_BY.name) {
                    if (ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        checkLocation()
                    } else {
                        // Coming back from settings still without permission leads to a dialog
                        // whose only button closes the activity.
                        showLocationDeniedDialog(LocationDenied.CLOSE_APP)
                    }
                } else {
                    checkLocation()
                }

        }
    }

    /**
     * Handling of result of user's permission allowing
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>, grantResults: IntArray
    ) {
        // Neither requestCode nor any result after the first is checked. An empty result array, as
        // after a cancelled request, counts as a denial and leads to the app-settings dialog.
        if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // permission granted
            checkLocation()
        } else {
            // permission denied
            showLocationDeniedDialog(LocationDenied.OPEN_SETTINGS)
        }
    }

    private var locationDeniedDialog: AlertDialog? = null
    private var locationDeniedDialogBuilder: AlertDialog.Builder? = null

    /**
     * Checks last state of location and requests location update
     */
    @Throws(SecurityException::class)
    private fun checkLocation() {
        // The field set here is the one used by requestSingleUpdate below. The local
        // locationManager inside the else branch only hides it there.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = lastKnownLocation

        if (loc != null) {
            // With a cached fix, geocoding and the region decision happen right away, with no
            // update requested.
            onLocationChanged(loc) // update webview with latest location
        } else { // loc == null

            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // This dialog only warns. The single network update below is still requested whatever
            // the user picks.
            if (!isNetworkEnabled) {
                val b = AlertDialog.Builder(this)
                b.setCancelable(false)
                b.setMessage(R.string.location_error)
                // Ends the whole process, not just this activity.
                b.setPositiveButton(R.string.exit) { _, _ -> System.exit(0) }

                b.setNegativeButton(R.string.settings) { _, _ -> openSettings() }

                b.show()
            }
        }

        // wait for a location updates
        if (loc == null) locationManager?.requestSingleUpdate(
                LocationManager.NETWORK_PROVIDER,
                this,
                null
        )
    }

    /**
     * Opens location settings window
     */
    private fun openSettings() {
        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // The result comes back to onActivityResult with REQUEST_CODE.
        startActivityForResult(intent, REQUEST_CODE)
    }

    // Get the best and most recent location of the device,
    // which can be null in case it was not yet defined
    private val lastKnownLocation: Location?
        @Throws(SecurityException::class)
        get() {
            var loc: Location? = null

            val context = applicationContext
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only enabled providers are asked.
            val providers = locationManager.getProviders(true)

            for (provider in providers) {
                val l = locationManager.getLastKnownLocation(provider)
                        ?: continue
                // Accuracy is a radius in metres, so smaller is better. Example: fixes with
                // accuracy 20 and 500 leave the 20-metre one.
                if (loc == null || l.accuracy < loc.accuracy) {
                    loc = l
                }
            }
            return loc
        }

    /**
     * Geolocation client
     */
    override fun onLocationChanged(loc: Location) {
        var addresses: List<Address>? = null

        val geocoder = Geocoder(
                baseContext,
                Locale.getDefault()
        )
        try {
            // At most one address is asked for, and only its country code is used.
            addresses = geocoder.getFromLocation(
                    loc.latitude,
                    loc.longitude,
                    1
            )
        } catch (e: IOException) {
            // After a failure addresses stays null, so countryCode is null and the region is
            // treated as forbidden.
            Log.e(javaClass.name, "onLocationChanged IOException: $e")
        }

        val address = addresses?.firstOrNull()
        val countryCode = address?.countryCode
        Log.d(javaClass.name, "onLocationChanged address: $addresses")
        //Show authorized UK and BY residents only.
        if (countryCode != GB_COUNTRY_CODE && countryCode != BY_COUNTRY_CODE) {
            // Only an exact match of "GB" or "BY" passes. A missing address or country code also
            // ends here.
            showLocationDeniedDialog(LocationDenied.FORBIDDEN_REGION)
        } else {
            loadWebView()
        }
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    //endregion location permissions
    private fun loadWebView() {
        // Environment.valueOf throws IllegalArgumentException if BuildConfig.ENV is not exactly
        // the name of a constant.
        serverSelector = Settings.getServerSelector(this, Settings.Environment.valueOf(BuildConfig.ENV))
        loadApp()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val webView = findViewById<WebView>(R.id.webview)
        val webSettings = webView.settings
        // Remote debugging of page content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        if (webSettings != null) {
            webSettings.javaScriptEnabled = true
            webSettings.databaseEnabled = true
            webSettings.domStorageEnabled = true
            val webViewUserAgent = webSettings.userAgentString
            // Example: for version 1.2 the user agent gets " AndroidWrapper/1.2" added at its end.
            val userAgentSuffix = " AndroidWrapper/${BuildConfig.VERSION_NAME}"
            webSettings.userAgentString = webViewUserAgent + userAgentSuffix
        }

        webView.webViewClient = ViewClient(this)
        webView.webChromeClient = ChromeClient(this)

        webSettings.setSupportMultipleWindows(true)

        javascriptInterface?.let {
            // Page scripts reach this object as window.Android.
            webView.addJavascriptInterface(it, "Android")
        }
    }

    private fun showLocationDeniedDialog(locationDenied: LocationDenied) {
        // Only one location dialog is shown at a time, and none once the activity is finishing. A
        // later call while one is open is dropped.
        if (locationDeniedDialog == null && !isFinishing) {
            if (locationDeniedDialogBuilder == null) {
                // The builder is made once and reused. Title, icon and non-cancelable mode are set
                // once, while the message and button handler are set again on each call.
                locationDeniedDialogBuilder = if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder(
                            this,
                            android.R.style.Theme_Material_Dialog_Alert
                    )
                } else {
                    AlertDialog.Builder(this)
                }
                locationDeniedDialogBuilder!!.setCancelable(false)
                        .setTitle(R.string.warning)
                        .setIcon(android.R.drawable.ic_dialog_alert)
            }
            val messageResource = when (locationDenied) {
                WebViewActivity.LocationDenied.FORBIDDEN_REGION -> R.string.location_forbidden_region
                WebViewActivity.LocationDenied.OPEN_SETTINGS -> R.string.location_turn_on
                WebViewActivity.LocationDenied.CLOSE_APP -> R.string.location_permission_denied
            }
            locationDeniedDialog = locationDeniedDialogBuilder!!
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        when (locationDenied) {
                            WebViewActivity.LocationDenied.OPEN_SETTINGS -> {
                                // The dialog is cleared before leaving, so the check can show a
                                // new one when the user returns from settings.
                                removeLocationDialog()
                                startDetailsSettings()
                            }
                            WebViewActivity.LocationDenied.FORBIDDEN_REGION,
                            WebViewActivity.LocationDenied.CLOSE_APP -> {
                                removeLocationDialog()
                                // Both outcomes close the activity without loading the app.
                                finish()
                            }
                        }
                    }.setMessage(messageResource).create()
            locationDeniedDialog?.show()
        }
    }

    /**
     * Setting the field to null is what allows showLocationDeniedDialog to show a dialog again.
     */
    private fun removeLocationDialog() {
        locationDeniedDialog?.cancel()
        locationDeniedDialog = null
    }

    private fun startDetailsSettings() {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Builds a "package:" URI for this app so the settings screen opens on this app's own
        // details.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, REQUEST_CODE)
    }

    enum class LocationDenied {
        FORBIDDEN_REGION,
        OPEN_SETTINGS,
        CLOSE_APP
    }

    companion object {
        /**
         * Used as the request code by both settings screens that are started for a result.
         */
        const val REQUEST_CODE = 100
        const val PERMISSION_ACCESS_FINE_LOCATION = 1
        const val GB_COUNTRY_CODE = "GB"
        const val BY_COUNTRY_CODE = "BY"
        //prefix of local asset urls
        const val assetsPath = "file:///android_asset/"
        const val MIRROR_FIRST_INDEX_KEY = "//mobile."
        /**
         * These live in the companion, so they are shared by all activity instances. mirrorLink is
         * written by the currentMirror setter.
         */
        var mirrorLink: String? = null
        var personalDomainLink: String? = null
    }
}
