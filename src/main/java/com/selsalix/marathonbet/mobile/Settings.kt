/*
 * Maps each deployment environment to its server setup and error pages. getServerSelector turns a
 * Settings.Environment into a new ServerSelector built from a base URL and an ErrorPageSet of two
 * asset file names. Only PROD_COM also gets a DNS service name and mirror-list URLs. Separately,
 * @JvmField tables keyed by the package-level Environment type expose the PROD_COM values to Java
 * callers, and they share COM_SRV_NAME and COM_MIRROR_LISTS with getServerSelector, so both paths
 * see the same data. ENVIRONMENT is resolved from BuildConfig.ENV when the companion initializes,
 * and valueOf throws IllegalArgumentException if that name is not an entry of the package-level
 * type.
 */
package com.selsalix.marathonbet.mobile

class Settings {

    /**
     * Inside Settings the bare name Environment resolves to this nested enum, not to the
     * package-level Environment used by the tables below, so getServerSelector takes values of
     * this type.
     */
    enum class Environment {
        /**
         * ViewClient compares BuildConfig.ENV with the names of PROD_COM and PREPROD_COM, so
         * renaming those two entries changes which builds treat desktop links as their own.
         */
        PROD_COM, PROD_COUK, PROD_BY, PROD_ES, PROD_RU, PROD_IT, PREPROD_COUK, PREPROD_COM, PREPROD_ES, PREPROD_RU, PREPROD_BY, PREPROD_IT, TEST1, TEST2, TEST3, TEST4, TEST5, TEST6
    }

companion object {

    /**
     * Written with the underscore service and protocol labels of a DNS SRV name, and shared by
     * DNS_PROVIDERS and the PROD_COM ServerSelector.
     */
    private const val COM_SRV_NAME = "_mobile._tcp.mirrors.example"
    /**
     * Shared by URL_PROVIDERS and, converted to an array, by the PROD_COM ServerSelector; both
     * keep the two URLs in this order.
     */
    private val COM_MIRROR_LISTS = listOf(
            "https://mirror-one.example/mobile-com.json",
            "https://mirror-two.example/mobile-com.json")

    /**
     * The older MobileActivity reads these Java-visible tables, keyed by the top-level Environment of
     * the build (BuildConfig.ENV); only PROD_COM has entries.
     */
    @JvmField
    val ENVIRONMENT: com.selsalix.marathonbet.mobile.Environment =
            com.selsalix.marathonbet.mobile.Environment.valueOf(BuildConfig.ENV)

    /**
     * Map.get returns null for any key other than PROD_COM, so a caller reading this for another
     * environment gets null rather than a default.
     */
    @JvmField
    val DNS_PROVIDERS: Map<com.selsalix.marathonbet.mobile.Environment, String> =
            mapOf(com.selsalix.marathonbet.mobile.Environment.PROD_COM to COM_SRV_NAME)

    /**
     * Same single key as DNS_PROVIDERS; the value holds the mirror-list URLs, not server base
     * URLs.
     */
    @JvmField
    val URL_PROVIDERS: Map<com.selsalix.marathonbet.mobile.Environment, List<String>> =
            mapOf(com.selsalix.marathonbet.mobile.Environment.PROD_COM to COM_MIRROR_LISTS)

    /** Index 0: the connection-issue page, shown online; index 1: the unavailability page, shown offline. */
    @JvmField
    val ISSUE_PAGE_ASSET: Map<com.selsalix.marathonbet.mobile.Environment, List<String>> =
            mapOf(com.selsalix.marathonbet.mobile.Environment.PROD_COM to listOf(
                    "file:///android_asset/www/connection-issue-com.html",
                    "file:///android_asset/www/connection-unavailable-com.html"))

    fun getServerSelector(webViewActivity: WebViewActivity, environment: Environment): ServerSelector {
        when (environment) {
            // Only this branch uses the longer constructor, passing the SRV name and mirror-list
            // array before the base URL; the same constants feed the Java tables.
            Environment.PROD_COM -> return ServerSelector(webViewActivity, COM_SRV_NAME, COM_MIRROR_LISTS.toTypedArray(),
                    "https://mobile.sportsbook.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            // From here on each branch passes one fixed base URL and its region's page pair; each
            // PREPROD entry reuses the page names of its PROD counterpart.
            Environment.PROD_COUK -> return ServerSelector(webViewActivity, "https://mobile.sportsbook-uk.example/",
                    ErrorPageSet(
                            "connection-issue-uk.html", "connection-unavailable-uk.html"
                    )
            )

            Environment.PROD_BY -> return ServerSelector(webViewActivity, "https://mobile.sportsbook-by.example/",
                    ErrorPageSet(
                            "connection-issue-belarus.html", "connection-unavailable-belarus.html"
                    )
            )

            Environment.PROD_ES -> return ServerSelector(webViewActivity, "https://mobile.sportsbook-es.example/",
                    ErrorPageSet(
                            "connection-issue-spain.html", "connection-unavailable-spain.html"
                    )
            )

            Environment.PROD_RU -> return ServerSelector(webViewActivity, "https://mobile.sportsbook-ru.example/",
                    ErrorPageSet(
                            "connection-issue-russia.html", "connection-unavailable-russia.html"
                    )
            )

            Environment.PROD_IT -> return ServerSelector(webViewActivity, "https://mobile.sportsbook-it.example/",
                    ErrorPageSet(
                            "connection-issue-italy.html", "connection-unavailable-italy.html"
                    )
            )

            Environment.PREPROD_COUK -> return ServerSelector(webViewActivity,"https://testmobile.sportsbook-uk.example/",
                    ErrorPageSet(
                            "connection-issue-uk.html", "connection-unavailable-uk.html"
                    )
            )

            Environment.PREPROD_COM -> return ServerSelector(webViewActivity, "https://testmobile.sportsbook.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            Environment.PREPROD_ES -> return ServerSelector(webViewActivity,"https://testmobile.betting-es.example/",
                    ErrorPageSet(
                            "connection-issue-spain.html", "connection-unavailable-spain.html"
                    )
            )

            Environment.PREPROD_RU -> return ServerSelector(webViewActivity,"https://testmobile.sportsbook-ru.example/",
                    ErrorPageSet(
                            "connection-issue-russia.html", "connection-unavailable-russia.html"
                    )
            )

            Environment.PREPROD_BY -> return ServerSelector(webViewActivity,"https://testmobile-by.sportsbook.example/",
                    ErrorPageSet(
                            "connection-issue-belarus.html", "connection-unavailable-belarus.html"
                    )
            )

            Environment.PREPROD_IT -> return ServerSelector(
                    webViewActivity,
                    "https://testmobile.sportsbook-it.example/",
                    ErrorPageSet(
                            "connection-issue-italy.html", "connection-unavailable-italy.html"
                    )
            )

            // TEST1 to TEST6 differ only in host and all use the com pages, the same pair as
            // PROD_COM and PREPROD_COM.
            Environment.TEST1 -> return ServerSelector(webViewActivity,"https://test-mobile1-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            Environment.TEST2 -> return ServerSelector(webViewActivity,"https://test-mobile2-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            Environment.TEST3 -> return ServerSelector(webViewActivity,"https://test-mobile3-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            Environment.TEST4 -> return ServerSelector(webViewActivity,"https://test-mobile4-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

            Environment.TEST5 -> return ServerSelector(webViewActivity,"https://test-mobile5-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )


            Environment.TEST6 -> return ServerSelector(webViewActivity,"https://test-mobile6-repl.internal.example/",
                    ErrorPageSet(
                            "connection-issue-com.html", "connection-unavailable-com.html"
                    )
            )

        }
    }

}
}
