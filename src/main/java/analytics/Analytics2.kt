/*
 * Static facade that forwards analytics calls to TrackingManager. Setup runs through
 * createBuilder, the Builder setters and build, which hands the collected options to
 * TrackingManager.initialize. init separately passes a context and a consent flag to
 * TrackingManager.getInstance. Every tracking method first asks TrackingManager.isValidKey about
 * the event name and silently drops the event when it is rejected; otherwise it logs through the
 * shared TrackingManager instance. The object-level flavorSet flag is the only state kept here:
 * Builder.setFlavor sets it and build reads it.
 */
package analytics

import android.app.Application
import android.content.Context
import android.webkit.WebView
import app.logging.AppLogger
import java.net.HttpCookie
import org.json.JSONObject

object Analytics2 {
    
    /**
     * Shared by every Builder, since it lives on the enclosing object rather than on each builder
     * instance.
     */
    private var flavorSet = false
    
    @JvmStatic
    fun start() {
        TrackingManager.comscoreEnabled = true
        TrackingManager.startComscoreAsync()
    }
    
    @JvmStatic
    fun init(context: Context, setConsentValue: Boolean) {
        // Fails fast on a null context before TrackingManager is touched; the consent flag is
        // passed through unchanged.
        Checks.checkNotNull(context, "Context cannot be null")
        TrackingManager.getInstance(context, setConsentValue)
    }
    
    @JvmStatic
    fun getSessionCookie(): HttpCookie {
        return TrackingManager.getInstance().getCookie()
    }
    
    @JvmStatic
    val isRunning: Boolean
        get() = TrackingManager.isRunning()
    
    @JvmStatic
    fun trackColdStart(coldStartType: ColdStartType, duration: Long, map: NetworkEventBuilder) {
        // The enum's toString gives its label, so FRESH_CONTENT is logged as the timed event
        // cold_start_fresh_content with the given duration.
        val eventName = Checks.checkNotNull(coldStartType.toString(), "Cold Start Type cannot be null")
        trackTimedEvent(eventName, duration, map)
    }
    
    @JvmStatic
    fun trackTimedEvent(eventName: String, duration: Long, map: NetworkEventBuilder) {
        if (TrackingManager.isValidKey(eventName)) {
            TrackingManager.getInstance().logTelemetryEvent(eventName, duration, map)
        }
    }
    
    @JvmStatic
    fun trackEvent(
        eventName: String,
        eventType: EventType2?,
        eventTrigger: EventTrigger?,
        interactionEventBuilder: InteractionEventBuilder?
    ) {
        // Null arguments fall back to STANDARD, UNCATEGORIZED and a fresh
        // InteractionEventBuilder.create(), so Java callers may pass null for any of the three.
        if (TrackingManager.isValidKey(eventName)) {
            TrackingManager.getInstance().logEvent(
                eventName,
                eventType ?: EventType2.STANDARD,
                eventTrigger ?: EventTrigger.UNCATEGORIZED,
                interactionEventBuilder ?: InteractionEventBuilder.create()
            )
        }
    }
    
    @JvmStatic
    fun trackNetworkEvent(eventName: String, url: String, duration: Long, bytesReceived: Int, properties: TelemetryEventBuilder) {
        if (TrackingManager.isValidKey(eventName)) {
            TrackingManager.getInstance().logTelemetryRequest(eventName, url, duration, bytesReceived, properties)
        }
    }
    
    @JvmStatic
    fun trackCustomEvent(eventName: String, params: Map<String, String>?, isCapiEligible: Boolean) {
        if (TrackingManager.isValidKey(eventName)) {
            TrackingManager.getInstance().logEventParams(eventName, params, isCapiEligible)
        }
    }
    
    @JvmStatic
    fun addJsonParams(jsonObject: JSONObject) {
        TrackingManager.applyRemoteConfig(jsonObject)
    }
    
    @JvmStatic
    fun removeParam(key: String) {
        TrackingManager.clearUserData(key)
    }
    
    @JvmStatic
    fun setParam(key: String, value: String) {
        TrackingManager.setUserData(key, value)
    }
    
    @JvmStatic
    fun attachWebView(view: WebView?, completedListener: OnCompletedListener?) {
        // When TrackingManager is not ready, the WebView is not attached; a non-null listener is
        // told so with result code -1, and a null listener gets nothing.
        if (TrackingManager.isReady()) {
            TrackingManager.getInstance().attachWebView(view, completedListener)
        } else if (completedListener != null) {
            completedListener.onCompleted(-1)
        }
    }
    
    @JvmStatic
    fun createBuilder(application: Application, appId: Long): Builder {
        return Builder(application, appId)
    }
    
    /**
     * Collects options for NativeAnalytics; every setter returns this for chaining.
     */
    class Builder(application: Application, appId: Long) {
        
        @JvmField
        val config: NativeAnalytics.Options = NativeAnalytics.Options.build(application, appId)
        
        fun setEnvironment(environment: Environment2): Builder {
            config.put(NativeAnalytics.ConfigKeys.environmentKey, environment.environment)
            return this
        }
        
        /**
         * Marks flavorSet so that build does not log its warning.
         */
        fun setFlavor(flavor: Flavor): Builder {
            config.put(NativeAnalytics.ConfigKeys.flavorKey, flavor.flavor)
            flavorSet = true
            return this
        }
        
        fun build() {
            // A missing flavor only logs a warning; initialization still proceeds.
            if (!flavorSet) {
                AppLogger.warn("OathAnalytics", "Flavor did not set during init of OA! App must define this for better counting their users on production and dogfood apps.")
            }
            
            TrackingManager.initialize(this)
        }
        
        fun setLogLevel(logLevel: LogLevel): Builder {
            config.put(NativeAnalytics.ConfigKeys.logLevelKey, logLevel.level)
            return this
        }
    }
    
    fun interface OnCompletedListener {
        fun onCompleted(resultCode: Int)
    }
}
