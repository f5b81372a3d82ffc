package app.debug

import android.app.Application
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.ShadowfaxAnalytics
import com.quatador.mobile.shadowfax.ShadowfaxMetaData
import context.ApplicationContextRegistry

/**
 * Builds params for local message types.
 * @return
 */
private fun localParams(): Map<String, String> {
    // Tags events for locally built notifications, which have no remote message.
    return mapOf("msg_type" to "local")
}

/**
 * Logs Opened event.
 * @param message
 */
fun logNotificationOpened(message: String) {
    // Local messages pass null metadata and the "local" message type.
    logNotificationEngaged(message, null, localParams())
}

/**
 * Logs Received event.
 * @param message
 */
fun logNotificationReceived(message: String) {
    logUserNotificationReceived(message, null, localParams())
}

/**
 * Logs the notification discarded event.
 * @param notificationTitle message title
 * @param metaData remote message
 * @param errorType error type
 * @param optionalParams
 */
fun logNotificationDiscarded(
    notificationTitle: String?, metaData: RemoteMessage?,
    errorType: String, optionalParams: Map<String, String> = emptyMap(),
) {
    // Metadata is converted only when a remote message is present; otherwise null is passed.
    ShadowfaxAnalytics.logNotificationDiscardedEvent(
        notificationTitle, if (metaData != null) ShadowfaxMetaData.from(metaData) else null,
        errorType, optionalParams
    )
}

/**
 * Logs Engaged event.
 * @param notificationTitle
 * @param metaData
 * @param optionalParams
 */
fun logNotificationEngaged(
    notificationTitle: String?, metaData: RemoteMessage?,
    optionalParams: Map<String, String>,
) {
    // Every engaged event reports the fixed values "text" and "open".
    ShadowfaxAnalytics.logNotificationEngagedEvent(
        notificationTitle,
        if (metaData != null) ShadowfaxMetaData.from(metaData) else null,
        "text",
        "open",
        optionalParams
    )
}

/**
 * Logs permission changed event.
 * @param enabled
 * @param msgTopic
 * @param optionalParams
 */
fun logPermissionChanged(
    enabled: Boolean, msgTopic: String?,
    optionalParams: Map<String, String> = emptyMap(),
) {
    ShadowfaxAnalytics.logNotificationPermissionChanged(enabled, msgTopic, optionalParams)
}

/**
 * Logs permission status event.
 * @param context Android context
 * @param optionalParams
 */
fun logPermissionStatus(
    context: Context = ApplicationContextRegistry.applicationContext,
    optionalParams: Map<String, String> = emptyMap(),
) {
    ShadowfaxAnalytics.logNotificationPermissionStatus(context, optionalParams)
}

/**
 * Logs received event.
 * @param notificationTitle
 * @param metaData
 * @param optionalParams
 */
fun logUserNotificationReceived(
    notificationTitle: String?, metaData: RemoteMessage?,
    optionalParams: Map<String, String> = emptyMap(),
) {
    // Every received event reports the fixed value "text".
    ShadowfaxAnalytics.logUserNotificationReceivedEvent(
        notificationTitle, if (metaData != null) ShadowfaxMetaData.from(metaData) else null,
        "text", optionalParams
    )
}

object MessengerAnalytics {
    /**
     * Logs the notification permission status once at start.
     */
    fun initialize(app: Application) {
        logPermissionStatus(app)
    }

    fun logNotificationOpened(notificationMessage: String) = app.debug.logNotificationOpened(notificationMessage)

    fun logNotificationReceived(notificationMessage: String) = app.debug.logNotificationReceived(notificationMessage)
}
