/*
 * Sets up the analytics library once at startup and forwards the app's events to it. init maps the
 * build type to an environment and flavour and builds the client. The send methods then go
 * straight to the library's static tracking calls. sendScreen goes through sendPageView, and both
 * it and the tap sendEvent end in track, which puts the flag, space id and params into one
 * builder.
 */
package oathanalytics

import analytics.Analytics2
import analytics.Environment2
import analytics.EventTrigger
import analytics.EventType2
import analytics.Flavor
import analytics.InteractionEventBuilder
import analytics.LogLevel
import android.app.Application

/**
 * Starts the analytics of the app at launch, counted under the environment and flavour of the
 * build type ("release", "dogfood", anything else is development).
 */
object AnalyticsSender {
    /**
     * Passed to createBuilder as the app's id.
     */
    private const val APP_ID = 1197806170L

    @JvmStatic
    fun init(application: Application, buildType: String) {
        val environment: Environment2
        val flavor: Flavor
        // Matched ignoring case: "Release" and "RELEASE" both give production, while "debug" or an
        // empty string fall through to development.
        when (buildType.lowercase()) {
            "release" -> { environment = Environment2.PRODUCTION; flavor = Flavor.PRODUCTION }
            "dogfood" -> { environment = Environment2.DOGFOOD; flavor = Flavor.DOGFOOD }
            else -> { environment = Environment2.DEVELOPMENT; flavor = Flavor.DEVELOPMENT }
        }
        // Logging is off only in production; dogfood and development builds log at the basic
        // level.
        Analytics2.createBuilder(application, APP_ID)
            .setEnvironment(environment)
            .setFlavor(flavor)
            .setLogLevel(if (environment == Environment2.PRODUCTION) LogLevel.NONE else LogLevel.BASIC)
            .build()
    }

    /** A custom event of the app, sent only when enabled. */
    @JvmStatic
    fun sendEvent(name: String, params: Map<String, String>?, enabled: Boolean) {
        // A disabled event is dropped without a trace; the last argument to trackCustomEvent is
        // always false here.
        if (enabled) {
            Analytics2.trackCustomEvent(name, params, false)
        }
    }

    /** An interaction event counted under [spaceId]; [enabled] marks it as the user's own. */
    @JvmStatic
    fun sendEvent(name: String, enabled: Boolean, spaceId: Long, params: Map<String, String>?) {
        track(name, EventType2.STANDARD, EventTrigger.TAP, enabled, spaceId, params)
    }

    /**
     * performerAllowed becomes the event's user-interaction flag and espId its space id.
     */
    @JvmStatic
    fun sendPageView(name: String, performerAllowed: Boolean, espId: Long, params: Map<String, String>?) {
        track(name, EventType2.SCREEN_VIEW, EventTrigger.SCREEN_VIEW, performerAllowed, espId, params)
    }

    /**
     * A page view whose user-interaction flag is always true.
     */
    @JvmStatic
    fun sendScreen(name: String, spaceId: Long, params: Map<String, String>?) {
        sendPageView(name, true, spaceId, params)
    }

    /**
     * The params may be null and are passed on as given.
     */
    private fun track(
        name: String,
        type: EventType2,
        trigger: EventTrigger,
        userInteraction: Boolean,
        spaceId: Long,
        params: Map<String, String>?
    ) {
        Analytics2.trackEvent(
            name, type, trigger,
            InteractionEventBuilder.create()
                .withUserInteraction(userInteraction)
                .withSpaceId(spaceId)
                .withCustomParams(params)
        )
    }
}
