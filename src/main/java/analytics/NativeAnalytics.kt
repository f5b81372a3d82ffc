/*
 * Provides a process-wide analytics singleton that takes its configuration from Options and, once
 * start runs on the main thread, builds a list of EventStore sinks. Logged events and global
 * parameters are then forwarded to those stores. Each logging method checks initialization,
 * rejects names starting with app_, copies the params and resolves a source name. It then stamps
 * the event with a counter index and the app state or session key, and hands it to each store
 * whose priority bits overlap the requested priority. Global params set before start are buffered
 * in concurrent maps and replayed once the stores exist. Screen view events received by the
 * ForwardingStore are also passed to observers, which include the shared SessionTracker.
 */
package analytics

import analytics.EventParams.ParamKey
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import app.logging.AppLogger
import app.telemetry2.CookieData
import app.telemetry2.Yi13nService
import timing.TimingLogger
import java.net.HttpCookie
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Main class for using Snoopy Analytics library. Hides the Yi13n APIs.
 */
class NativeAnalytics private constructor() : ObservableSource() {

    /**
     * toString returns the short lowercase value, so the string form reads dev, dogfood or prod
     * rather than the constant name. DEVELOPMENT also makes isInitialized throw instead of
     * returning false.
     */
    public enum class Environment(private val value: String) {
        DEVELOPMENT("dev"),
        DOGFOOD("dogfood"),
        PRODUCTION("prod");

        public override fun toString(): String {
            return value
        }
    }

    /**
     * logTelemetry2 maps each constant one to one onto Yi13nService.TelemetryEventType, and a null
     * type there falls back to YSNTelemetryEventTypeImageDownload.
     */
    public enum class TelemetryEventType(private val value: Int) {
        YSNTelemetryEventTypeTimeable(1),
        YSNTelemetryEventTypeNetworkComm(2),
        YSNTelemetryEventTypeParse(3),
        YSNTelemetryEventTypeViewRender(4),
        YSNTelemetryEventTypeImageDownload(5);

        companion object
    }

    /**
     * Flavor used for Snoopy tracking
     */
    public enum class Flavor(private val value: String) {

        DEVELOPMENT("dev"),
        DOGFOOD("dogfood"),
        PRODUCTION("prod");

        /**
         * start writes this string form to the ForwardingStore under the key flavor, so a
         * PRODUCTION flavor is stored as prod.
         */
        public override fun toString(): String {
            return value
        }

    }

    /**
     * Levels are compared by their numbers with >=, so Basic (1) and Verbose (2) both turn on the
     * extra logging in setGlobalParam and logTelemetry2, while None (0) turns it off.
     */
    public enum class LogLevel constructor(private val level: Int) {
        YSNLogLevelNone(0),
        YSNLogLevelBasic(1),
        YSNLogLevelVerbose(2);

        public fun getLevel(): Int {
            return level
        }
    }

    /**
     * The category string is exposed both as a JVM field and through toString.
     */
    public enum class EventCategory constructor(@JvmField val value: String) {
        LIFECYCLE("lifecycle"),
        SCROLL("scroll"),
        SWIPE("swipe"),
        ZOOM("zoom"),
        ROTATE_SCREEN("rotate_screen"),
        TAP("tap"),
        CLICK("click"),
        SCREEN_VIEW("screenview"),
        NOTIFICATION("notification"),
        UNCATEGORIZED("uncategorized");

        public override fun toString(): String {
            return value
        }
    }

    /**
     * Decides how logEventByType routes an event: TIMED_START and TIMED_END go to the timed
     * methods, LIFECYCLE is dropped there, and the rest reach dispatchEvent.
     */
    public enum class EventType private constructor() {
        STANDARD,
        SCREENVIEW,
        LIFECYCLE,
        TIMED_START,
        TIMED_END,
        NOTIFICATION,
        CLICK,
        WIDGET,
    }

    /**
     * Null until start runs; start fills it with one ForwardingStore. Every send and param method
     * loops over it with a safe call, so calls made before start reach no store.
     */
    private var loggers: MutableList<EventStore>? = null
    /**
     * Created late in start. While it is null, events use the LAUNCHING state name, getSourceName
     * falls back to the APP name, and isSessionActive reports false.
     */
    private var sessionTracker: AppLifecycleEventGenerator? = null

    /**
     * Volatile, so logging calls on other threads see the flag set by start without taking the
     * instance lock.
     */
    @Volatile
    private var initialized: Boolean = false
    private var spaceId: Long = 0
    @JvmField
    var environment: Environment? = null
    @JvmField
    var flavor: NativeAnalytics.Flavor? = null

    private var locationEnabled: Boolean = false
    private var optOutTargeting: Boolean = false
    private var logLevel: LogLevel = LogLevel.YSNLogLevelNone
    private var delayFlush: Boolean = false

    /**
     * Buffers global params set before start. replayPendingParams pushes every entry to the stores
     * once they exist, and removeGlobalParam deletes from here while not initialized.
     */
    private val intParams: MutableMap<String, Int?> = ConcurrentHashMap()
    private val stringParams: MutableMap<String, String?> = ConcurrentHashMap()
    /**
     * Starts at zero and is shared by timed and dispatched events, so indices run 0, 1, 2 across
     * all event kinds.
     */
    private val eventCounter = AtomicLong(0)

    /**
     * This method is used to track the WebView using Yi13n.
     * Intended to track the webview content.
     * @param listener invoked with the completion code of the operation
     */
    public fun trackWebView2(webView: WebView, listener: Analytics2.OnCompletedListener?) {
        // The service reports completion with an integer code; the lambda passes it on to the
        // listener.
        val yi13nService: Yi13nService = Yi13nHolder.getInstance()
        yi13nService.trackWebView(webView) { code -> notifyCompleted(listener, code) }
    }

    /**
     * Every logging path goes through this gate. Before start it throws in the DEVELOPMENT
     * environment; otherwise it logs and returns false, so callers in other environments skip the
     * event silently.
     */
    private fun isInitialized(): Boolean {
        if (!initialized) {
            if (environment === Environment.DEVELOPMENT) {
                throw IllegalStateException("\$NPY has not been initialized!")
            } else {
                AppLogger.debug(TAG, "\$NPY has not been initialized!")
                return false
            }
        }
        return true
    }

    /**
     * Synchronized and idempotent: once initialized, later calls return at once. The application
     * and spaceId options are required, and the rest fall back to the defaults set by
     * Options.build. It must run on the main thread; otherwise the error is reported and the
     * method returns with initialized still false, so a later main-thread call can start again.
     */
    @Synchronized
    fun start(options: Options) {
        if (initialized) {
            return
        }

        // below are from options which is required
        val application: Application = options.get(ConfigKeys.applicationKey)
        // This field also supplies the spaceId that logStandardEvent sends with.
        spaceId = options.get(ConfigKeys.spaceIdKey)

        // below are from options which is optional
        environment = options.get(ConfigKeys.environmentKey)
        flavor = options.get(ConfigKeys.flavorKey)
        locationEnabled = options.get(ConfigKeys.locationKey)
        optOutTargeting = options.get(ConfigKeys.optOutTargetingKey)
        logLevel = options.get(ConfigKeys.logLevelKey)
        delayFlush = options.get(ConfigKeys.delayFlushKey)

        // Created before the thread check, so a call from a background thread leaves an empty,
        // non-null list behind.
        loggers = ArrayList()
        val context: Context = application.getApplicationContext()
        // Taken before the thread check, so the duration logged below spans the check, the
        // observer registration and the building of the ForwardingStore.
        val yi13nInitStartTime: Long = SystemClock.elapsedRealtime()
        if (!isOnMainThread()) {
            val error = IllegalStateException("Start method not called on Main thread!")
            ErrorReporter.reportError(error, environment!!)
            return
        }

        // let the session tracker observe
        addObserver(SessionTracker.getSharedInstance())

        // The only store added here; its priority bits decide which events it accepts in the send
        // loops.
        val forwardingStore: EventStore = ForwardingStore(
            application,
            context,
            spaceId,
            environment!!,
            locationEnabled,
            logLevel,
            delayFlush
        )
        forwardingStore.putString("flavor", flavor.toString())
        loggers?.add(forwardingStore)

        // get time spent in initializing Yi13n
        val yi13nInitEndTime: Long = SystemClock.elapsedRealtime()
        // The steps that follow set initialized before replaying buffered params and before
        // creating sessionTracker. A logging call on another thread in that window passes the gate
        // and is stamped with the LAUNCHING state name.
        TimingLogger.logDuration("i13NInit", yi13nInitEndTime - yi13nInitStartTime)

        // partner manager
        PartnerManager(context, loggers, environment!!, logLevel)

        // when all is done, mark initialized as true
        initialized = true

        // replay last known global params
        replayPendingParams()

        // app lifecycle tracker
        sessionTracker = AppLifecycleEventGenerator(loggers!!, context, logLevel)

        // register for activity lifecycle callbacks
        application.registerActivityLifecycleCallbacks(sessionTracker!!.createLifecycleCallbacks())

        // The tracker was given the store list when it was built, so its app start event reaches
        // the same stores as logged events.
        sessionTracker!!.sendAppStartEvent()
        AppLogger.debug(TAG, "Start method of \$NPY called")

        // partner attribution work
        val sharedPreferences: SharedPreferences? =
            context.getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE)
        if (sharedPreferences == null) {
            return
        }
        // A referrer saved in this private preferences file is applied as the global param
        // referrer. Because initialized is already true, setGlobalParam pushes it straight to the
        // stores instead of buffering it.
        val installReferrer: String? =
            sharedPreferences.getString("INSTALL_REFERRER", null)
        if (installReferrer != null) {
            NativeAnalytics.getInstance().setGlobalParam("referrer", installReferrer)
        }
    }

    /**
     * Starts the timed event.
     *
     * @param eventName Name
     * @param params Optional event specific parameters to be sent while the tracking event.
     * @param priority Priority/ persistence layer
     */
    public fun logTimedStart(
        eventName: String?,
        spaceId: Long,
        userGenerated: Boolean,
        params: Map<String, Any>?,
        priority: Int,
        place: String?,
        subPlace: String?,
        category: EventCategory?,
    ) {
        // Always UNKNOWN here, so getSourceName resolves the source from the session tracker or
        // falls back to APP. Unlike dispatchEvent, a priority of 0 is not replaced, so it matches
        // no store and the event is dropped.
        val deviceType: DeviceTypeDetector.DeviceType = DeviceTypeDetector.DeviceType.UNKNOWN
        if (eventName == null || !isInitialized()) {
            return
        }
        if (eventName.startsWith("app_") == true) {
            AppLogger.warn(TAG, "Not log event name which starts with app_")
            return
        }
        var eventParams: MutableMap<String, Any> = HashMap()

        if (params != null) {
            eventParams = sanitizeParams(params)
        }
        val sourceName: String = getSourceName(deviceType)
        val timedStart: TimedEvent = TimedEvent(
            EventType.TIMED_START, eventName, spaceId,
            eventParams, userGenerated, sourceName,
            sessionTracker?.getAppStateName() ?: AppLifecycleEventGenerator.AppState.LAUNCHING.toString(), place, subPlace, nextEventIndex(), category
        )
        // Marks the start time on the event before any store receives it.
        timedStart.start()
        loggers?.forEach { store ->
            val storePriority: Int = store.getPriority()
            // Priority is a bit mask. A priority of 3 (binary 11) reaches stores with priority 1,
            // 2 or 3, while a priority of 1 skips a store with priority 2 because 1 and 2 is 0.
            if ((priority and storePriority) != 0) {
                store.sendEvent(timedStart)
            }
        }
    }

    /**
     * Ends the timed event.
     *
     * @param eventName Name
     * @param params Optional event specific parameters to be sent while the tracking event.
     * @param priority Priority/ persistence layer
     */
    public fun logTimedEnd(
        eventName: String?,
        userGenerated: Boolean,
        params: Map<String, Any>?,
        priority: Int,
        place: String?,
        subPlace: String?,
        category: EventCategory?,
    ) {
        val deviceType: DeviceTypeDetector.DeviceType = DeviceTypeDetector.DeviceType.UNKNOWN
        if (eventName == null || !isInitialized()) {
            return
        }
        if (eventName.startsWith("app_")) {
            AppLogger.warn(TAG, "Not log event name which starts with app_")
            return
        }
        var eventParams: MutableMap<String, Any> = HashMap()
        if (params != null) {
            eventParams = sanitizeParams(params)
        }
        val sourceName: String = getSourceName(deviceType)
        // The end event carries spaceId 0 and is not started. As on the start path, a priority of
        // 0 reaches no store.
        val timedEnd: TimedEvent = TimedEvent(
            EventType.TIMED_END,
            eventName,
            0,
            eventParams,
            userGenerated,
            sourceName,
            sessionTracker?.getAppStateName() ?: AppLifecycleEventGenerator.AppState.LAUNCHING.toString(),
            place,
            subPlace,
            nextEventIndex(),
            category,
        )
        loggers?.forEach { store ->
            val storePriority: Int = store.getPriority()
            if ((priority and storePriority) != 0) {
                store.sendEvent(timedEnd)
            }
        }
    }

    /**
     * Every type, including the timed and lifecycle ones, goes straight to dispatchEvent here,
     * unlike logEventByType. NOTIFICATION gets the NOTIFICATION category and every other type gets
     * UNCATEGORIZED, with no extra params and no intent flag.
     */
    fun logEvent(
        eventName: String?,
        spaceId: Long,
        eventType: EventType,
        userGenerated: Boolean,
        params: Map<String, Any>?,
        segmentValues: List<Map<String, String>>?,
        priority: Int,
        place: String?,
    ) {
        dispatchEvent(
            eventName,
            spaceId,
            eventType,
            userGenerated,
            params,
            segmentValues,
            priority,
            place,
            if (eventType === EventType.NOTIFICATION) EventCategory.NOTIFICATION else EventCategory.UNCATEGORIZED,
            null,
            null,
        )
    }

    fun logEventByType(
        eventName: String?,
        eventType: EventType,
        spaceId: Long,
        userGenerated: Boolean,
        params: Map<String, Any>?,
        segmentValues: List<Map<String, String>>?,
        priority: Int,
        place: String?,
        subPlace: String?,
        category: EventCategory?,
        extraParams: Map<String, Any>?,
        isIntentionalUserAction: Boolean?,
    ) {
        // Each branch drops the arguments it does not use. The timed branches ignore
        // segmentValues, extraParams and isIntentionalUserAction, and the timed end also ignores
        // spaceId.
        when (eventType) {
            EventType.TIMED_START -> logTimedStart(
                eventName,
                spaceId,
                userGenerated,
                params,
                priority,
                place,
                subPlace,
                category,
            )

            EventType.TIMED_END -> logTimedEnd(
                eventName,
                userGenerated,
                params,
                priority,
                place,
                subPlace,
                category,
            )

            EventType.NOTIFICATION -> {
                // Only UNCATEGORIZED is replaced; a null or any other category passes through
                // unchanged, and extraParams are not forwarded for notifications.
                val usedCategory =
                    if (category === EventCategory.UNCATEGORIZED) EventCategory.NOTIFICATION else category
                dispatchEvent(
                    eventName,
                    spaceId,
                    eventType,
                    userGenerated,
                    params,
                    segmentValues,
                    priority,
                    place,
                    usedCategory,
                    null,
                    isIntentionalUserAction,
                )
            }

            EventType.STANDARD, EventType.SCREENVIEW, EventType.CLICK, EventType.WIDGET -> dispatchEvent(
                eventName,
                spaceId,
                eventType,
                userGenerated,
                params,
                segmentValues,
                priority,
                place,
                category,
                extraParams,
                isIntentionalUserAction,
            )

            else ->
                // LIFECYCLE events are not dispatched here
                return
        }
    }

    /**
     * Sends through the STANDARD branch with the stored spaceId, priority 3 and place
     * AcmeAnalytics. Under the bit mask, priority 3 reaches any store whose priority has bit 1 or
     * bit 2 set, and before start the spaceId is 0.
     */
    fun logStandardEvent(name: String, params: Map<String, Any>?) {
        logEventByType(
            name,
            EventType.STANDARD,
            spaceId,
            false,
            params,
            null,
            3,
            "AcmeAnalytics",
            null,
            EventCategory.UNCATEGORIZED,
            null,
            null,
        )
    }

    /**
     * Shared sending path for non-timed events. The event object comes from the shared
     * SessionTracker, and the session key is built by sessionTracker from the source name, or is
     * the LAUNCHING state name before start.
     */
    fun dispatchEvent(
        eventName: String?,
        spaceId: Long,
        eventType: EventType,
        userGenerated: Boolean,
        params: Map<String, Any>?,
        segmentValues: List<Map<String, String>>?,
        priority: Int,
        place: String?,
        category: EventCategory?,
        extraParams: Map<String, Any>?,
        isIntentionalUserAction: Boolean?,
    ) {
        // A null name returns before the initialization check, so it never throws, even in
        // DEVELOPMENT.
        if (eventName == null || !isInitialized()) {
            return
        }
        var deviceType: DeviceTypeDetector.DeviceType = DeviceTypeDetector.DeviceType.UNKNOWN
        // The app_ prefix check is case-sensitive, so a name such as App_open is still logged.
        if (eventName.startsWith("app_")) {
            AppLogger.warn(
                TAG,
                "The event " + eventName + " cannot be logged. Please remove the prefix 'app_' from your event name. All event names starting with 'app_' are reserved for system and lifecycle events.")
            return
        }
        // Copies the caller's map, so the flag added below does not change it.
        val eventParams: MutableMap<String, Any> = if (params == null) HashMap() else sanitizeParams(params)

        // Only NOTIFICATION and WIDGET fix the source; every other type leaves UNKNOWN, which
        // getSourceName resolves.
        when (eventType) {
            EventType.NOTIFICATION -> deviceType = DeviceTypeDetector.DeviceType.NOTIFICATION

            EventType.WIDGET -> deviceType = DeviceTypeDetector.DeviceType.WIDGET
            else -> Unit
        }
        val sourceName: String = getSourceName(deviceType)
        // If we know the user action was intentional, add it to the event params
        if (sourceName in intentionalSources &&
            isIntentionalUserAction != null
        ) {
            // For example, a NOTIFICATION event with isIntentionalUserAction true gets
            // ya_isIntentionalUserAction set to true. A STANDARD event whose source resolves to
            // APP never gets the key, and a null flag adds nothing.
            eventParams["ya_isIntentionalUserAction"] = isIntentionalUserAction
        }
        // a priority of 0 falls back to the default priority
        val effectivePriority: Int = if (priority == 0) 2 else priority
        val event: AnalyticsEvent = SessionTracker.getSharedInstance().createEvent(
            eventType,
            eventName,
            spaceId,
            eventParams,
            segmentValues,
            userGenerated,
            sourceName,
            sessionTracker?.buildSessionKey(sourceName) ?: AppLifecycleEventGenerator.AppState.LAUNCHING.toString(),
            place,
            nextEventIndex(),
            category,
            extraParams,
        )
        // Applies the same bit mask rule as the timed methods, but uses the adjusted priority.
        loggers?.forEach { store ->
            val storePriority: Int = store.getPriority()
            if ((effectivePriority and storePriority) != 0) {
                store.sendEvent(event)
                //need to keep track of viewId for last screenview event
                if (store is ForwardingStore && event.type === EventType.SCREENVIEW) {
                    // Observers are told only when the ForwardingStore actually received a screen
                    // view, so a priority that excludes that store also skips the notification.
                    notifyObservers(event)
                }
            }
        }
    }

    /**
     * Returns null when the service has no cookie data.
     */
    public fun getCookie(): HttpCookie? {
        val cookieData: CookieData? = Yi13nHolder.getInstance().getCookieData()
        return if (cookieData != null) cookieData.cookie else null
    }

    /**
     * Returns a mutable shallow copy; no keys or values are filtered out.
     */
    private fun sanitizeParams(params: Map<String, Any>): MutableMap<String, Any> {
        return params.toMutableMap()
    }

    /**
     * Four reserved names are routed elsewhere even before start. tsrc, _pnr and _dtr go to the
     * service's download partner, referrer and distributor setters, and prop is rejected with a
     * debug log. Any other name goes to every store once initialized, and a null name is ignored.
     */
    @Synchronized
    public fun setGlobalParam(name: String?, value: String?) {
        if ((name != null && "tsrc" == name)) {
            Yi13nHolder.getInstance().setDownloadPartner(value)
        } else if ((name != null && "_pnr" == name)) {
            Yi13nHolder.getInstance().setDownloadReferrer(value)
        } else if ((name != null && "_dtr" == name)) {
            Yi13nHolder.getInstance().setDownloadDistributor(value)
        } else if ((name != null && "prop" == name)) {
            if (logLevel.getLevel() >= LogLevel.YSNLogLevelBasic.getLevel()) {
                AppLogger.debug(
                    TAG,
                    "Global param " + name + " not set! The value should be an Integer")
            }
        } else if ((name != null && isInitialized())) {
            setStringParam(name, value)
        } else if (name != null && !name.isBlank() && value != null && !value.isBlank()) {
            // Reached only before start, and only outside DEVELOPMENT, because isInitialized
            // throws there. A blank or null value is dropped rather than buffered.
            stringParams.put(name, value)
        }
    }

    @Synchronized
    public fun removeGlobalParam(key: String) {
        // After start, the key is removed from every store and reported to TrackingManager; before
        // start, only the pending buffers are cleared. In DEVELOPMENT, a call made before start
        // throws.
        if (isInitialized()) {
            notifyParamRemoved(key)
        } else {
            intParams.remove(key)
            stringParams.remove(key)
        }
    }

    fun logTelemetry2(
        telemetryType: NativeAnalytics.TelemetryEventType?,
        valueToLog: String?,
    ) {
        if (!isInitialized()) {
            return
        }
        // A null type defaults to image download.
        val type: NativeAnalytics.TelemetryEventType =
            telemetryType ?: NativeAnalytics.TelemetryEventType.YSNTelemetryEventTypeImageDownload
        val yi13nTelemetryType: Yi13nService.TelemetryEventType = when (type) {
            TelemetryEventType.YSNTelemetryEventTypeImageDownload -> Yi13nService.TelemetryEventType.TelemetryEventTypeImageDownload
            TelemetryEventType.YSNTelemetryEventTypeNetworkComm -> Yi13nService.TelemetryEventType.TelemetryEventTypeNetworkComm
            TelemetryEventType.YSNTelemetryEventTypeParse -> Yi13nService.TelemetryEventType.TelemetryEventTypeParse
            TelemetryEventType.YSNTelemetryEventTypeTimeable -> Yi13nService.TelemetryEventType.TelemetryEventTypeTimeable
            TelemetryEventType.YSNTelemetryEventTypeViewRender -> Yi13nService.TelemetryEventType.TelemetryEventTypeViewRender
        }
        // The value string is passed on as given. It is also logged as telemetry JSON when the log
        // level is Basic or higher.
        Yi13nHolder.getInstance()
            .logTelemetry(yi13nTelemetryType, valueToLog)
        if (logLevel.getLevel() >= LogLevel.YSNLogLevelBasic.getLevel()) {
            EventLogger.logMessage(
                "Telemetry - TelemetryType: " + yi13nTelemetryType + ", TelemetryJSON: " + valueToLog)
        }
    }


    /**
     * Writes to the stores without buffering, so a call made before start reaches no store.
     * TrackingManager gets the value only if it has been initialized.
     */
    public fun setStringParam(key: String, value: String?) {
        loggers?.forEach { store ->
            store.putString(key, value)
        }
        if (TrackingManager.isInitialized()) {
            TrackingManager.getInstance().reportStringEvent(key, value)
        }
    }

    /**
     * Int counterpart of setStringParam, with the same reach and no buffering.
     */
    public fun setIntParam(key: String, value: Int?) {
        loggers?.forEach { store ->
            store.putInt(key, value)
        }
        if (TrackingManager.isInitialized()) {
            TrackingManager.getInstance().reportIntegerEvent(key, value)
        }
    }

    /**
     * Runs from start after the ForwardingStore exists and pushes each buffered int and string
     * param through the normal setters.
     */
    private fun replayPendingParams() {
        for ((key, value) in intParams) {
            setIntParam(key, value)
        }
        for ((key, value) in stringParams) {
            setStringParam(key, value)
        }
    }

    /**
     * Removal counterpart of the setters, used by removeGlobalParam after start.
     */
    fun notifyParamRemoved(key: String) {
        loggers?.forEach { store -> store.remove(key) }
        if (TrackingManager.isInitialized()) {
            TrackingManager.getInstance().reportKeyEvent(key)
        }
    }

    /**
     * The AtomicLong gives concurrent callers distinct indices.
     */
    fun nextEventIndex(): Long {
        return eventCounter.getAndIncrement()
    }

    /**
     * Example: NOTIFICATION yields its own name. UNKNOWN yields the APP name before start, and
     * after start the tracker's device type name unless that is null.
     */
    public fun getSourceName(deviceType: DeviceTypeDetector.DeviceType?): String {
        var sourceName: String = deviceType.toString()

        if (deviceType === DeviceTypeDetector.DeviceType.UNKNOWN) {
            sourceName = DeviceTypeDetector.DeviceType.APP
                .toString()
            if (sessionTracker != null) {
                sourceName = sessionTracker!!.getDeviceTypeName() ?: sourceName
            }
        }
        return sourceName
    }

    /**
     * False before start, since sessionTracker is still null.
     */
    fun isSessionActive(): Boolean {
        return sessionTracker?.isForeground() ?: false
    }

    fun isOnMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    public class Options private constructor() : EventParams() {

        /**
         * Every put rejects null with a NullPointerException naming the key, so each stored option
         * is non-null when start reads it.
         */
        public override fun <T> put(key: ParamKey<T>, equals: T?): T? {
            if (equals == null) {
                throw NullPointerException(String.format("%s cannot be null", key.name))
            }
            return super.put(key, equals)
        }

        /**
         * Builder used to build Options
         */
        companion object Builder {

            /**
             * The only way to create Options, since the constructor is private. It sets the two
             * required values and gives every optional key a default: production environment and
             * flavor, logging off and the flags false. Callers can then override these through
             * put.
             */
            public fun build(application: Application, spaceId: Long): Options {
                val options: Options = Options()
                options.put<Application>(ConfigKeys.applicationKey, application)
                options.put<Long>(ConfigKeys.spaceIdKey, validateSpaceId(spaceId))
                options.put<NativeAnalytics.Environment>(
                    ConfigKeys.environmentKey,
                    NativeAnalytics.Environment.PRODUCTION
                )
                options.put<NativeAnalytics.Flavor>(
                    ConfigKeys.flavorKey,
                    NativeAnalytics.Flavor.PRODUCTION
                )
                options.put<Boolean>(ConfigKeys.locationKey, false)
                options.put<Boolean>(ConfigKeys.optOutTargetingKey, false)
                options.put<NativeAnalytics.LogLevel>(
                    ConfigKeys.logLevelKey,
                    NativeAnalytics.LogLevel.YSNLogLevelNone
                )
                options.put<Boolean>(ConfigKeys.delayFlushKey, false)
                return options
            }

            /**
             * Accepts zero and any positive value; a negative spaceId fails with
             * IllegalArgumentException through require.
             */
            private fun validateSpaceId(spaceId: Long): Long {
                require(spaceId >= 0) { "SpaceId should be a non-zero positive number!" }
                return spaceId
            }
        }
    }

    /**
     * Each key carries its value type, so put and get on Options are typed, and the same key
     * objects are shared by Options.build, callers and start.
     */
    public object ConfigKeys {
        /**[Application] used for registering [Application.ActivityLifecycleCallbacks] */
        public val applicationKey: ParamKey<Application> =
            ParamKey.of<Application>("application")

        /**space ID */
        public val spaceIdKey: ParamKey<Long> =
            ParamKey.of<Long>("spaceid")

        /**app version */
        public val appVersionKey: ParamKey<String> =
            ParamKey.of<String>("appversion")

        /**Environment of the app (development/dogfood/production) */
        public val environmentKey: ParamKey<Environment> =
            ParamKey.of<Environment>("environment")

        /**Flavor used for Snoopy tracking */
        public val flavorKey: ParamKey<Flavor> =
            ParamKey.of<Flavor>("flavor")

        /**location flag */
        public val locationKey: ParamKey<Boolean> =
            ParamKey.of<Boolean>("location")

        /**Opt out of targeting */
        public val optOutTargetingKey: ParamKey<Boolean> =
            ParamKey.of<Boolean>("optOutTargeting")

        /**Snoopy log level used for debugging */
        public val logLevelKey: ParamKey<LogLevel> =
            ParamKey.of<LogLevel>("loglevel")

        /**Whether to delay flushing events */
        public val delayFlushKey: ParamKey<Boolean> =
            ParamKey.of<Boolean>("delayFlush")

    }

    public companion object {

        private val TAG: String? = "\$NPY"
        /**
         * dispatchEvent records the intentional user action flag only for these source names.
         */
        private val intentionalSources: Array<String?> = arrayOf(
            DeviceTypeDetector.DeviceType.NOTIFICATION.toString(),
            DeviceTypeDetector.DeviceType.WIDGET.toString())
        private var containerTypeMapping: ConcurrentHashMap<String, String>? = null
        private var containerStateMapping: ConcurrentHashMap<String, ConcurrentHashMap<String, String>>? =
            null

        @Volatile
        private var instance: NativeAnalytics? = null
        private val lock = Any()

        /**
         * Replaces both maps at once; mapContainerState reads the state map.
         */
        public fun setMappings(
            containerTypeMapping: ConcurrentHashMap<String, String>,
            containerStateMapping: ConcurrentHashMap<String, ConcurrentHashMap<String, String>>,
        ) {
            this.containerTypeMapping = containerTypeMapping
            this.containerStateMapping = containerStateMapping
        }

        /**
         * Example: with a state map of list mapped to {open: expanded}, type list with state open
         * gives expanded, and type list with state closed gives null. A null type, or a type with
         * no entry, returns the state unchanged.
         */
        public fun mapContainerState(type: String?, containerState: String): String? {
            var newState: String? = containerState
            if (type != null && containerStateMapping != null && containerStateMapping!!.containsKey(type)) {
                newState = containerStateMapping!![type]!![containerState]
            }
            return newState
        }

        /**
         * Double-checked locking: the volatile field lets most calls skip the lock, and the second
         * check under the lock ensures only one instance is created when threads race.
         */
        public fun getInstance(): NativeAnalytics {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = NativeAnalytics()
                    }
                }
            }
            return instance!!
        }

        /**
         * A null listener drops the completion code.
         */
        private fun notifyCompleted(listener: Analytics2.OnCompletedListener?, code: Int) {
            if (listener != null) {
                listener.onCompleted(code)
            }
        }
    }
}
