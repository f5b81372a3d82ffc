@file:JvmName("AnalyticsEventsKt")

package app.util3

import network.HttpRequestBuilder
import analytics.event.LogEventType
import analytics.event.track as telemetrySend
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.ViewEvent
import app.config.RemoteConfig
import app.params.QueryParams

fun sendAppInfoEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.AppInfo, params)

fun sendCheckUserRegionEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.CheckUserRegion, params)

/** Tracks dashboard mode events with parameters from QueryParams builder. */
fun sendDashboardModeEvent(extraInit: QueryParams.() -> Unit) {
    val params = QueryParams().apply(extraInit)
    sendEventWithParams(LogEventType.DashboardMode, params.getParameters())
}

fun sendEstimationApiDurationEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.EstimationApiDuration, params)

fun sendEstimationApiErrorEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.EstimationApiError, params)

fun sendLoyaltyPlantResultEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.LoyaltyPlantResult, params)

fun sendPreferenceResultEvent(params: HttpRequestBuilder) = sendEvent(LogEventType.PreferenceResult, params)

/** Tracks user color events using QueryParams builder. */
fun sendUserColorEvent(extraInit: QueryParams.() -> Unit) {
    val params = QueryParams().apply(extraInit)
    sendEventWithParams(LogEventType.UserColor, params.getParameters())
}

/** Sends a log event using HttpRequestBuilder parameters. */
fun sendEvent(event: LogEventType, params: HttpRequestBuilder) = sendEventWithParams(event, params.toMap())

/** Sends a log event with a parameter map. */
fun sendEventWithParams(event: LogEventType, map: Map<String, String>?) {
    telemetrySend(event.logName) {
        if (map != null) {
            addParams(map)
        }
        setEnabled(event.isUserScoped)
    }
}

/** Tracks Yi13n events with custom initialization. */
internal fun yi13nSend(eventName: String, init: ViewEvent.() -> Unit) {
    ViewEvent(eventName).apply(init).send()
}

/** Sends a Yi13n event only if [RemoteConfig.isEnableApiLog] is true. */
internal fun sendYi13nEventIfEnabled(eventName: String, init: ViewEvent.() -> Unit) {
    if (!RemoteConfig.enableApiLog) return
    yi13nSend(eventName) {
        init()
    }
}

/** Creates and sends a screen view event. */
internal fun sendScreenView(screen: Screen, init: ScreenView.() -> Unit) {
    ScreenView(screen).apply(init).send()
}

internal fun sendYi13nEvent(eventName: String, init: ViewEvent.() -> Unit) = yi13nSend(eventName, init)

internal fun yi13nSendApiLog(eventName: String, init: ViewEvent.() -> Unit) = sendYi13nEventIfEnabled(eventName, init)
