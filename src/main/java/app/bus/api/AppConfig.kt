/*
 * Resolves each backend base URL from the API environment stored in settings and exposes the
 * results as read-only properties. The environment is read through a lazy SettingsHelper holder.
 * The first access of the object runs every URL initializer, and those initializers force that
 * holder. As a result, all URLs are fixed for the life of the process, and a later change to the
 * settings is not picked up. Many properties are aliases of the same resolved URL, and a few add
 * slash normalization or a runtime override.
 */
package app.bus.api

import android.content.Context
import app.network.Environment
import app.network.ServerUrls
import app.settings.AppEnvironment
import app.settings.BuildType
import app.settings.SettingsHelper
import context.ApplicationContextRegistry

/**
 * Server endpoints resolved for the configured API environment.
 */
object AppConfig {

    private val appContext: Context = ApplicationContextRegistry.getApplicationContext()
    /**
     * This holder must stay declared above the URL fields. Kotlin runs object property
     * initializers in textual order, so if it were declared later, the service getter would read
     * it before it was assigned.
     */
    private val serviceHolder = lazy { SettingsHelper(appContext).apiEnvironment }

    // True for release builds, otherwise only for the production environment.
    private val lazyEnvironment = lazy {
        AppEnvironment.instance.buildType == BuildType.Release ||
            service == Environment.Production
    }

    private val service: Environment get() = serviceHolder.value

    private val ncpGatewayUrl = ServerUrls.NcpGatewayEndpoints.instance.resolveUrl(service)
    private val loyaltyUrl = ServerUrls.LoyaltyEndpoints.instance.resolveUrl(service)
    private val twMemberTreeUrl = ServerUrls.TwMemberTreeEndpoints.instance.resolveUrl(service)
    private val busApiUrl = ServerUrls.BusApiEndpoints.instance.resolveUrl(service)
    private val filesUrl = ServerUrls.FilesEndpoints.instance.resolveUrl(service)
    private val busServerUrl = ServerUrls.BusServerEndpoints.instance.resolveUrl(service)
    private val twSearchUrl = ServerUrls.TwSearchEndpoints.instance.resolveUrl(service)
    private val apacTrackerUrl = ServerUrls.ApacTrackerEndpoints.instance.resolveUrl(service)
    private val gatewayUrl = ServerUrls.GatewayEndpoints.instance.resolveUrl(service)
    private val gatewayApacUrl = ServerUrls.GatewayApacEndpoints.instance.resolveUrl(service)

    val busApiEndpoint: String
        get() = busApiUrl

    val busServerEndpoint: String
        get() = busServerUrl

    val filesEndpoint: String
        get() = filesUrl

    val apacTrackerEndpoint: String
        get() = apacTrackerUrl

    val twSearchEndpoint: String
        get() = twSearchUrl

    val loyaltyEndpoint: String
        get() = loyaltyUrl

    val twMemberTreeEndpoint: String
        get() = twMemberTreeUrl

    val ncpGatewayEndpoint: String
        get() = ncpGatewayUrl

    val gatewayApacEndpoint: String
        get() = gatewayApacUrl

    val gatewayEndpoint: String
        get() = gatewayUrl

    val baseUrl: String
        get() = busApiUrl

    val transitBaseUrl: String
        get() = busApiUrl

    val busBaseUrl: String
        get() = busApiUrl

    val nearbyBaseUrl: String
        get() = busApiUrl

    val feedbackBaseUrl: String
        get() = busApiUrl

    val bustrackerBaseUrl: String
        get() = filesUrl

    /**
     * trimEnd strips every trailing slash before one is appended, so both "api" and "api//" become
     * "api/". Retrofit requires a base URL that ends in a slash.
     */
    val trackerBaseUrl: String
        get() = apacTrackerUrl.trimEnd('/') + "/"

    val regionBaseUrl: String
        get() = gatewayApacUrl

    /**
     * The JVM system property is read on every access. Setting bus.preference.url at runtime
     * therefore redirects preference calls without touching the cached gateway URL.
     */
    val preferenceBaseUrl: String
        get() = System.getProperty("bus.preference.url") ?: gatewayUrl

    val loyaltyBaseUrl: String
        get() = loyaltyUrl.trimEnd('/') + "/"

    val placesBaseUrl: String
        get() = twSearchUrl

    val gossipBaseUrl: String
        get() = twSearchUrl

    fun getEndpointL(): String = ncpGatewayUrl

    fun getTreeCertificateUrl(): String = twMemberTreeUrl
}
