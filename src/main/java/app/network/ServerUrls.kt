/*
 * Maps each backend service to its production and staging base URLs and resolves the one to use
 * for a given Environment. resolveUrl first picks a URL in chooseUrl, where a Release build always
 * gets the production URL whatever environment is requested. It then passes that URL through
 * overrideHost, which swaps scheme, host and port for the value of a system property when that
 * property is set. Each service is a singleton subclass, and services with a single address use
 * the one-URL constructor.
 */
package app.network

import app.settings.AppEnvironment
import app.settings.BuildType

sealed class ServerUrls(private val productionUrl: String, private val stagingUrl: String) {

    // Uses the same URL for production and staging
    constructor(url: String) : this(url, url)

    val instance: ServerUrls
        get() = this

    fun resolveUrl(env: Environment): String = overrideHost(chooseUrl(env))

    private fun chooseUrl(env: Environment): String {
        // Identity check against BuildType.Release; only non-release builds honour the requested
        // environment.
        val isRelease = AppEnvironment.instance.buildType === BuildType.Release

        return if (isRelease) {
            productionUrl
        } else {
            when (env) {
                Environment.Staging -> stagingUrl
                Environment.Production -> productionUrl
            }
        }
    }

    companion object {
        /** Names the system property whose value (e.g. "http://127.0.0.1:8080") replaces the scheme, host and port of every base URL. */
        const val SERVER_URL_PROPERTY = "bus.server.url"

        internal fun overrideHost(url: String): String {
            // Trimming the trailing slash avoids a doubled slash, because any path kept below
            // starts with '/'. An empty property counts as unset.
            val server = System.getProperty(SERVER_URL_PROPERTY)?.trimEnd('/')
            if (server.isNullOrEmpty()) return url
            val pathStart = url.indexOf('/', url.indexOf("://") + 3)
            return server + if (pathStart < 0) "" else url.substring(pathStart)
        }
    }

    object BusApiEndpoints : ServerUrls(
        productionUrl = "https://api.bus.example/",
        stagingUrl = "https://stage-api.bus.example/"
    )

    object FilesEndpoints : ServerUrls(
        productionUrl = "https://files.bus.example/",
        stagingUrl = "https://stage-files.bus.example/"
    )

    object ApacTrackerEndpoints : ServerUrls(
        productionUrl = "https://apac-bus-tracker.media.example",
        stagingUrl = "https://stage-apac-bus-tracker.media.example"
    )

    object BusServerEndpoints : ServerUrls(
        productionUrl = "https://busserver.bus.example/",
        stagingUrl = "https://stage-busserver.bus.example/"
    )

    /**
     * Both environments share this URL, so only overrideHost can change it.
     */
    object TwSearchEndpoints : ServerUrls(
        url = "https://tw.search.example/"
    )

    object LoyaltyEndpoints : ServerUrls(
        productionUrl = "https://loyalty.media.example",
        stagingUrl = "https://staging-loyalty.media.example/"
    )

    object TwMemberTreeEndpoints : ServerUrls(
        productionUrl = "https://tw.example/member/tree",
        stagingUrl = "https://staging-tw.mobi.example/member/tree/"
    )

    object NcpGatewayEndpoints : ServerUrls(
        productionUrl = "https://ncp-gw-abu.media.example/",
        stagingUrl = "https://graviton-ncp-content-gateway-staging.media.example/"
    )

    /**
     * The staging URL's explicit port 4443 is also replaced when the host override is active.
     */
    object GatewayApacEndpoints : ServerUrls(
        productionUrl = "https://tw-gw-busapp.media.example/",
        stagingUrl = "https://abumedia-graviton-gateway-stage-apac.media.example:4443/"
    )

    object GatewayEndpoints : ServerUrls(
        productionUrl = "https://tw-gw-busapp.media.example/",
        stagingUrl = "https://abumedia-graviton-gateway-stage-apac.media.example/"
    )
}
