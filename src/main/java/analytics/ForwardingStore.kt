package analytics

import analytics.NativeAnalytics.EventType

import android.app.Application
import android.content.Context
import android.content.res.Resources

import app.logging.AppLogger
import app.telemetry2.LinkViewList
import telemetry.TelemetryParams
import app.telemetry2.Yi13nService

import java.util.Locale
import java.util.Properties

/**
 * Event Store that forwards events to telemetry.
 * @see [EventStore]
 */
class ForwardingStore : EventStore {

    companion object {
        private val TAG = ForwardingStore::class.simpleName
    }

    override fun getPriority(): Int = 2
    /**
     * Stays at none for the no-arg constructor, which disables all store logging.
     */
    private var logLevel: NativeAnalytics.LogLevel = NativeAnalytics.LogLevel.YSNLogLevelNone
    private val timedEvents = HashMap<String, AnalyticsEvent>()
    private var environment: NativeAnalytics.Environment? = null

    constructor()

    /**
     * Adds the common container and sequence properties to the event's params.
     * @param ysnEvent the event we want to pass to the store
     */
    private fun addCommonProperties(ysnEvent: AnalyticsEvent?) {
        ysnEvent?.params?.let {
            it["container_type"] = ysnEvent.deviceType
            it["container_state"] = ysnEvent.sessionKey
            it["snpy_event_seq_id"] = ysnEvent.clientId
            ysnEvent.clientAppId?.let {
                id ->
                it["sdk_name"] = id
            }
        }
    }

    /**
     * Add a String param to be sent on every Event
     * @param key   The param's key
     * @param value The param's value in String form
     */
    override fun putString(key: String, value: String?) {
        Yi13nHolder.getInstance().setBatchParam(key, value)

        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel())
            EventLogger.logMessage("Batch - $key:$value")
    }

    /**
     * Add an int param to be sent on every Event
     * @param key   The param's key
     * @param value The param's value in int form
     */
    override fun putInt(key: String, value: Int?) {

        Yi13nHolder.getInstance().setBatchParam(key, value)

        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel())
            EventLogger.logMessage("Batch - $key:$value")
    }

    /**
     * Remove a param from the batch parameters
     * @param key   The param's key
     */
    override fun remove(key: String) {
        Yi13nHolder.getInstance().removeBatchParam(key)

        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel())
            EventLogger.logMessage("Remove batch - $key")
    }

    /**
     * Send Event to telemetry service
     * @param ysnEvent The event to be sent.
     */
    override fun sendEvent(ysnEvent: AnalyticsEvent) {

        // This writes an empty map onto the caller's event, so the copy has a params map for the
        // common properties and evtimed to go into.
        if (ysnEvent.params == null) ysnEvent.params = HashMap()
        val copy: AnalyticsEvent = if (ysnEvent is TimedEvent)
            TimedEvent(ysnEvent) else
            AnalyticsEvent(ysnEvent)
        val eventName = copy.eventName
        // Must run before buildParams so the container and sequence keys are part of the params
        // sent.
        addCommonProperties(copy)
        val params = buildParams(copy)

        val locationViews: LinkViewList? = if (copy.segments != null)
            LinkViewList(copy.segments) else null

        when (copy.type) {
            EventType.STANDARD,
            EventType.NOTIFICATION,
            EventType.WIDGET -> {
                // A timestamp of zero or less falls back to the overloads that take no timestamp.
                if (copy.timestamp > 0) {
                    if (locationViews != null) {
                        Yi13nHolder.getInstance().logEvent(copy.timestamp, eventName, params, locationViews)
                    } else {
                        Yi13nHolder.getInstance().logEvent(copy.timestamp, eventName, params)
                    }

                } else {
                    Yi13nHolder.getInstance().logEvent(eventName, params)
                }
            }
            EventType.LIFECYCLE
            -> {
                Yi13nHolder.getInstance().logLifeCycleEvent(toLifecycleEvent(copy), params)
            }
            EventType.SCREENVIEW -> {

                if (copy.timestamp > 0) {
                    if (locationViews != null)
                        Yi13nHolder.getInstance().logScreenview(eventName, copy.timestamp, params, locationViews) else
                        Yi13nHolder.getInstance().logScreenview(eventName, copy.timestamp, params)
                } else {
                    Yi13nHolder.getInstance().logScreenview(eventName, params)
                }
            }
            EventType.TIMED_START -> {
                if (copy is TimedEvent) {
                    copy.start()
                    val timedName = copy.getTimerName()
                    // The key is the event name, or the name plus the timer name, e.g. "load" with
                    // timer "img" gives "load_img".
                    val fullEventName = if (timedName == null || timedName.length==0)
                        eventName else "${eventName}_$timedName"

                    // A second start with the same key replaces the stored event and restarts its
                    // timer.
                    timedEvents[fullEventName] = copy
                }
            }
            EventType.TIMED_END -> {
                if (copy is TimedEvent) {
                    val timedName = copy.getTimerName()
                    val name =  if (timedName == null || timedName.length==0)
                        eventName else "${eventName}_$timedName"
                    // An end with no matching start logs nothing.
                    val timedEvent = timedEvents[name] as TimedEvent?
                    if (timedEvent != null) {
                        // The elapsed time comes from the stored start copy, because this end copy
                        // was never started and its startTime is 0.
                        val millis = timedEvent.getElapsedMillis()
                        copy.params?.let{
                            it["evtimed"] = millis
                        }
                        // Params are rebuilt here because the earlier params object was built
                        // before evtimed was added.
                        Yi13nHolder.getInstance().logEvent(eventName, buildParams(copy))
                        // Removed after logging so a repeated end for the same key logs nothing.
                        timedEvents.remove(name)

                    }
                }
            }
            EventType.CLICK -> {
                Yi13nHolder.getInstance().logClick(copy.timestamp, params, ErrorReporter.toKeyValues(copy.extraParams))
            }
            else -> {}
        }
        // Logs every handled type, including timed starts, which send nothing to telemetry.
        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel())
            EventLogger.logEvent(copy)
    }

    /**
     * Retrieve the App Name from the App Label for Tele 2
     * @param context An application or service Context.
     * @return The App Name
     */
    fun getAppName(context: Context): String? {
        var appName: String? = null
        val applicationInfo = context.applicationInfo
        applicationInfo?.let {
            with(it) {
                // A labelRes of 0 means there is no label resource, and a missing resource yields
                // null. Either way the label is loaded from the package manager below.
                if (labelRes != 0) appName = try {
                    context.getString(labelRes)
                } catch (e: Resources.NotFoundException) {
                    AppLogger.warn(TAG, "Resource id not found!")
                    null
                }
            }
            //Only create a string if we don't already have one
            if (appName == null)
                appName = it.loadLabel(context.packageManager).toString()
        }
        return appName
    }

    /**
     * Translate Analytics Manager lifecycle event enum
     * to Telemetry Lifecycle Event Enum
     * @param ysnEvent the Analytics Event
     * @return  The telemetry event type
     */
    fun toLifecycleEvent(ysnEvent: AnalyticsEvent): Yi13nService.LifeCycleEvent {
        val eventName = ysnEvent.eventName
        val locale = Locale.ENGLISH
        // Locale.ENGLISH keeps the uppercasing independent of the device locale. valueOf throws
        // IllegalArgumentException for a name that is not a LifecycleEventType, e.g. "app_act"
        // maps but "foo" throws.
        return when (AppLifecycleEventGenerator.LifecycleEventType.valueOf(eventName.uppercase(locale))) {
            AppLifecycleEventGenerator.LifecycleEventType.APP_ACT -> Yi13nService.LifeCycleEvent.APP_ACTIVE
            AppLifecycleEventGenerator.LifecycleEventType.APP_INACT -> Yi13nService.LifeCycleEvent.APP_INACTIVE
            AppLifecycleEventGenerator.LifecycleEventType.APP_START -> Yi13nService.LifeCycleEvent.APP_START
            AppLifecycleEventGenerator.LifecycleEventType.APP_STOP -> Yi13nService.LifeCycleEvent.APP_STOP
        }
    }

    /**
     * Convert the AnalyticsEvent param map to Telemetry Object
     * @param ysnEvent  the analyticsevent to be sent to telemetry
     * @return    The Prepared object to be sent
     */
    fun buildParams(ysnEvent: AnalyticsEvent): TelemetryParams {
        val params = ErrorReporter.toTelemetryParams(ysnEvent.params) ?: TelemetryParams()
        // The screen name is only added for screenview events.
        if (ysnEvent.type === EventType.SCREENVIEW) params.addPair("scrnname", ysnEvent.eventName)
        params.addPair("usergenf", ysnEvent.userGenerated)
        params.addPair("etrg", ysnEvent.category)
        return params
    }

    /**
     * Builds the global properties set before starting any analytics needs.
     * @param appSessionId
     * @param appName
     * @param isLocationTrackingEnabled   Whether location logging is enabled
     * @param logLevel
     * @param isDelay                     Delays the flush in Telemetry
     * @return  The properties object to be set and loaded into Telemetry.
     */
    fun buildProperties(appSessionId: Long,
                        appName: String?,
                        isLocationTrackingEnabled: Boolean,
                        logLevel: NativeAnalytics.LogLevel,
                        isDelay: Boolean): Properties {
        val props = Properties()
        props.setProperty("appspid", "$appSessionId")
        // Reads the field, so it must be set before this runs. A store built with the no-arg
        // constructor has a null environment and gets PROD.
        if (environment == NativeAnalytics.Environment.DEVELOPMENT) {
            props.setProperty("devmode", Yi13nService.Environment.STAGING.toString())
        } else {
            props.setProperty("devmode", Yi13nService.Environment.PROD.toString())
        }
        if (isDelay)
            // Set only when isDelay is true. Otherwise no flushfreq property is added.
            props.setProperty("flushfreq", 3600.toString())
        props.setProperty("enable_location_logging", isLocationTrackingEnabled.toString())
        props.setProperty("appname", appName)
        // Console logging is enabled only at the verbose level or above.
        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelVerbose.getLevel()) {
            props.setProperty("enable_console_logging", "true")
        } else {
            props.setProperty("enable_console_logging", "false")
        }
        return props
    }

    /**
     * Constructor that sets the key properties and initializes the instance of Telemetry 2
     * @param app     The app's Application.
     * @param context An application or service Context
     * @param isLocationTrackingEnabled on or off (with user permission).
     * @param environment Analytics Environment Enum
     * @param isDelay Delay the Telemetry Flush
     * @param logLevel logger level.
     */
    constructor(app: Application,
                context: Context, appSessionId: Long,
                environment: NativeAnalytics.Environment,
                isLocationTrackingEnabled: Boolean,
                logLevel: NativeAnalytics.LogLevel,
                isDelay: Boolean) : this() {
        // Both fields are assigned before buildProperties, which reads environment from the field.
        this.environment = environment
        this.logLevel = logLevel
        val appName = getAppName(context)
        val props = buildProperties(appSessionId, appName, isLocationTrackingEnabled, logLevel, isDelay)
        try {
            // An init failure is reported rather than thrown, so the store is still constructed.
            Yi13nHolder.initialize(app, props)
        } catch (e: Exception) {
            ErrorReporter.reportError(IllegalStateException(e.message), environment)
        }

        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel()) AppLogger.debug(TAG, "Forwarding store initialized")
    }
}
