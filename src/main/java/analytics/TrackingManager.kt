/*
 * Wraps the analytics pipeline behind static entry points. initialize must run first: it starts
 * NativeAnalytics with the builder's config, records the application, creates the single instance
 * and replays user data stored beforehand; a second call returns at once. User data lives in a
 * static map, so setUserData works before initialization and reaches the pipeline once it runs.
 * The audience measurement starts only through startComscoreAsync, and the report methods and
 * sendEvent do nothing until it has started.
 */
package analytics

import android.app.Application
import android.content.Context
import android.webkit.WebView
import app.logging.AppLogger
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import java.net.HttpCookie
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Front of the analytics: starts the event pipeline with the options of the app, checks event
 * names, keeps the user data sent with every event, and starts the audience measurement when it
 * is enabled.
 */
class TrackingManager private constructor(private val context: Context?, private val consent: Boolean) {

    companion object {
        private const val TAG = "TrackingManager"
        private const val PUBLISHER_ID = "YOUR_PUBLISHER_ID"
        /**
         * Example: "route.search" passes; "route search" fails on the space, as does an empty or
         * 101-character name.
         */
        private val validKey = Regex("^[A-Za-z0-9_.\\-]{1,100}$")

        /**
         * startComscoreAsync returns without starting unless this is true.
         */
        @JvmField
        @Volatile
        var comscoreEnabled: Boolean = false

        /**
         * startComscoreAsync sets this under the companion lock before its background thread
         * starts, so a second call is ignored even while the first is still starting.
         */
        @JvmField
        @Volatile
        var comscoreStarted: Boolean = false

        /**
         * A copy of comscoreEnabled taken at the end of initialize.
         */
        @JvmField
        @Volatile
        var mIsEnableComscore: Boolean = false

        @Volatile
        private var instance: TrackingManager? = null

        /**
         * Non-null marks initialization; initialize assigns it only after the pipeline has
         * started.
         */
        @Volatile
        private var application: Application? = null

        /**
         * Kept for the life of the process so values set before initialize can be replayed; a
         * concurrent map lets setters and that replay run on different threads.
         */
        private val userData = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun isInitialized(): Boolean = application != null

        @JvmStatic
        fun isReady(): Boolean = isInitialized() && instance != null

        /**
         * Also requires an active session in NativeAnalytics.
         */
        @JvmStatic
        fun isRunning(): Boolean = isInitialized() && NativeAnalytics.getInstance().isSessionActive()

        /** Starts the pipeline once, with the builder's options, and replays the user data. */
        @JvmStatic
        @Synchronized
        fun initialize(builder: Analytics2.Builder) {
            // Calls after the first return here; @Synchronized keeps two concurrent calls from
            // both starting the pipeline.
            if (application != null) return
            val app: Application = builder.config[NativeAnalytics.ConfigKeys.applicationKey]
            NativeAnalytics.getInstance().start(builder.config)
            // Assigned after start, so isInitialized turns true only once the pipeline runs;
            // setUserData calls before that only fill the map.
            application = app
            // Creates the instance with consent true unless one already exists.
            getInstance(app, true)
            privacy.PrivacyLogger.initialize(PrivacyLogger())
            ComscoreTracker(app)
            // Replays values stored before initialization; values set from now on go straight to
            // the pipeline, because application is already set.
            userData.forEach { (key, value) -> NativeAnalytics.getInstance().setGlobalParam(key, value) }
            mIsEnableComscore = comscoreEnabled
        }

        /**
         * Before initialize the recorded application is null, so the instance is created with a
         * null context and kept afterwards.
         */
        @JvmStatic
        fun getInstance(): TrackingManager = instance ?: getInstance(application, true)

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?, setConsentValue: Boolean): TrackingManager =
            instance ?: TrackingManager(context?.applicationContext, setConsentValue).also { instance = it }

        /** Event names are 1 to 100 letters, digits, '_', '.' or '-'. */
        @JvmStatic
        fun isValidKey(name: String?): Boolean {
            val ok = name != null && validKey.matches(name)
            if (!ok) AppLogger.warn(TAG, "Invalid event name: $name")
            return ok
        }

        @JvmStatic
        fun startComscoreAsync() {
            // Does nothing before initialize.
            val app = application ?: return
            // The check and the flag update share one lock, so only one caller goes on to start
            // the measurement.
            synchronized(this) {
                if (!comscoreEnabled || comscoreStarted) return
                comscoreStarted = true
            }
            // Configuration and start run on a separate thread, so the caller returns before the
            // measurement has started.
            Thread({
                val publisher = PublisherConfiguration.Builder().publisherId(PUBLISHER_ID).build()
                Analytics.getConfiguration().addClient(publisher)
                Analytics.start(app)
            }, "comscore-start").start()
        }

        /** Every entry of the remote config object becomes user data. */
        @JvmStatic
        fun applyRemoteConfig(json: JSONObject) {
            // optString turns each value into a string; a nested object arrives as its JSON text.
            json.keys().forEach { key -> setUserData(key, json.optString(key)) }
        }

        @JvmStatic
        fun setUserData(key: String, value: String) {
            // Stored first so the value also reaches the pipeline at a later initialize.
            userData[key] = value
            if (isInitialized()) NativeAnalytics.getInstance().setGlobalParam(key, value)
        }

        @JvmStatic
        fun clearUserData(key: String) {
            userData.remove(key)
            if (isInitialized()) NativeAnalytics.getInstance().removeGlobalParam(key)
        }

        /** The user data with the personal-information flag, as measurement labels. */
        @JvmStatic
        fun buildUserParams(piFlag: String): HashMap<String, String> =
            HashMap<String, String>(userData).apply { put("cs_ucfr", piFlag) }
    }

    /**
     * Never null: without a pipeline cookie it returns a cookie named B.
     */
    fun getCookie(): HttpCookie = NativeAnalytics.getInstance().getCookie() ?: HttpCookie("B", "")

    fun logEvent(eventName: String, eventType: EventType2, eventTrigger: EventTrigger, builder: InteractionEventBuilder) {
        // Missing builder values fall back to space id 0 and user interaction true;
        // intentionalUserAction is passed only when the builder has it, otherwise null.
        NativeAnalytics.getInstance().logEventByType(
            eventName,
            eventType.eventType,
            builder[EventParamKeys.spaceId] ?: 0L,
            builder[EventParamKeys.userInteraction] ?: true,
            builder[EventParamKeys.customParams],
            builder[EventParamKeys.linkedViews],
            3,
            builder[EventParamKeys.sdkName],
            null,
            eventTrigger.trigger,
            null,
            if (builder.has(EventParamKeys.intentionalUserAction)) builder[EventParamKeys.intentionalUserAction] else null
        )
    }

    fun logEventParams(eventName: String, params: Map<String, String>?, isCapiEligible: Boolean) {
        val all = HashMap<String, Any>()
        params?.let { all.putAll(it) }
        // capi is put after the caller's params, so it overrides any capi entry they contain.
        all["capi"] = isCapiEligible
        NativeAnalytics.getInstance().logStandardEvent(eventName, all)
    }

    fun logTelemetryEvent(eventName: String, duration: Long, builder: NetworkEventBuilder) {
        // Unset builder entries default to sampling not ignored and an unknown network type.
        TelemetryLogger.getInstance().recordDurationEvent(
            builder[NetworkParamKeys.ignoreSampling] ?: false,
            eventName,
            duration,
            builder[NetworkParamKeys.networkType] ?: TelemetryLogger.NetworkTypes.unknown,
            builder[NetworkParamKeys.customParams]
        )
    }

    fun logTelemetryRequest(eventName: String, url: String, duration: Long, bytesReceived: Int, properties: TelemetryEventBuilder) {
        // completed true is reported as status "200", anything else, a missing value included, as
        // "0"; a missing start time or retry count becomes 0.
        TelemetryLogger.getInstance().recordNetworkComm(
            (properties[NetworkParams.sampled] as Boolean?) ?: false,
            null,
            null,
            eventName,
            properties[NetworkParams.startTime] ?: 0L,
            duration,
            url,
            bytesReceived.toLong(),
            if (properties[NetworkParams.completed] == true) "200" else "0",
            properties[NetworkParams.retries] ?: 0,
            properties[NetworkParams.networkType] ?: TelemetryLogger.NetworkTypes.unknown,
            properties[NetworkParams.customParams]
        )
    }

    fun attachWebView(view: WebView?, completedListener: Analytics2.OnCompletedListener?) {
        // A null view reports -1 to the listener and tracks nothing.
        if (view == null) {
            completedListener?.onCompleted(-1)
            return
        }
        NativeAnalytics.getInstance().trackWebView2(view, completedListener)
    }

    /** Params set on the pipeline also become measurement labels once measurement runs. */
    fun reportStringEvent(key: String, value: String?) {
        // Calls made before measurement starts are dropped, not queued for later.
        if (comscoreStarted) Analytics.getConfiguration().setPersistentLabel(key, value)
    }

    fun reportIntegerEvent(key: String, value: Int?) {
        // A null Int becomes a null label value.
        if (comscoreStarted) Analytics.getConfiguration().setPersistentLabel(key, value?.toString())
    }

    fun reportKeyEvent(key: String) {
        if (comscoreStarted) Analytics.getConfiguration().removePersistentLabel(key)
    }

    /**
     * Lifecycle events already went to the pipeline's stores; here they move the measurement
     * between foreground and background.
     */
    fun sendEvent(
        eventName: String,
        eventType: EventType2,
        timestamp: Long,
        userGenerated: Boolean,
        params: Map<String, Any?>?,
        segments: List<Map<String, String>>?,
        clientEvents: List<String>?,
        clientAppId: String?,
        eventTrigger: EventTrigger
    ) {
        // Only the APP_ACT and APP_INACT names act here, and only after measurement has started;
        // any other name does nothing.
        if (!comscoreStarted) return
        when (eventName) {
            AppLifecycleEventGenerator.LifecycleEventType.APP_ACT.label -> Analytics.notifyEnterForeground()
            AppLifecycleEventGenerator.LifecycleEventType.APP_INACT.label -> Analytics.notifyExitForeground()
        }
    }
}
