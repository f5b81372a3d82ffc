package app.debug

import analytics.DeviceTypeDetector.DeviceType as SessionType
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.app.NotificationCompat
import app.logging.AppLogger
import app.resources2.ResourceIds
import app.settings.NotificationChannel2
import app.util3.CoroutineUtils
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.Subscription
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationModule
import kotlinx.coroutines.GlobalScope
import notify.content.NotificationContent

/**
 * Process-wide singleton, so messengers, the notification module and the notification counter are
 * shared by every caller.
 */
object MessengerManager {
    private var activityClass: Class<*>? = null
    private var messengers: List<MessageManagerBase> = emptyList()
    private var notificationId = 0
    private var notificationModule: ShadowfaxFCMNotificationModule? = null
    private val refreshRunnable: Runnable = Runnable { reRegister() }

    /**
     * Created on first use; the no-argument constructor binds to the calling thread's Looper and
     * throws if that thread has none.
     */
    private val handler: Handler by lazy { Handler() }

    /**
     * Calls register on every messenger once the notification module exists.
     */
    private fun notifyMessengers() {
        // Before registerMessengers has built the module this is a no-op.
        if (notificationModule == null) {
            return
        }
        // Iterates a snapshot reference, so a later reassignment of messengers does not change
        // this loop.
        val copy = messengers
        for (m in copy) {
            m.register()
        }
    }

    /**
     * Registers the notification module. Failures are logged.
     */
    private fun registerWithFcm() {
        // Does nothing until registerMessengers has created the module.
        val notificationModule = notificationModule ?: return

        CoroutineUtils.launchCatching(GlobalScope, { logRegisterFailure(it) }) {
            val result = registerWithAppNotification(notificationModule, true)
            AppLogger.debug("MessengerManager", "register shadowfax")
            // On failure, waits for a token change and retries through the handler; this repeats
            // until a registration succeeds. Messengers are notified only after success.
            if (result is ApiResult.Fail) {
                // Wait for the token request, then register again.
                awaitTokenChange(notificationModule, "getToken")
                // Posting starts the retry as a fresh launch from the handler's thread instead of
                // nesting it inside this coroutine.
                handler.post(refreshRunnable)
            } else {
                notifyMessengers()
            }
        }
    }

    private fun logRegisterFailure(it: Throwable) {
        AppLogger.error("MessengerManager", "register fail")
        AppLogger.errorThrowable("MessengerManager", it)
    }

    /**
     * Implements the Runnable
     */
    private fun reRegister() {
        AppLogger.debug("MessengerManager", "re-register")
        registerWithFcm()
    }

    private fun buildNotification(
        message: NotificationContent,
        intent: PendingIntent?,
        builder: NotificationCompat.Builder,
    ): Notification {
        builder.applyMessageToBuilder(message)
        builder.setSmallIcon(ResourceIds.notificationIcon).setContentIntent(intent).setAutoCancel(true)
        return builder.build()
    }

    /**
     * Adds associations built from the given names.
     */
    suspend fun updateAssociations(
        displayNames: List<String?>?,
        tagNames: List<String?>?,
        info: ShadowFaxAuthInfo?,
    ): ApiResult<Unit?>? {
        // Only additions; nothing is removed.
        return sendAssociationUpdate(
            SubscriptionTags(displayNames, tagNames),
            null,
            info
        )
    }

    suspend fun getAssociations(): ApiResult<List<Association>?>? {
        // Null means no module exists yet, which is distinct from an ApiResult.Fail.
        val module = notificationModule ?: return null
        return fetchAssociations(module)
    }

    /**
     * Get subscriptions by namespace info.
     *
     * @param authInfo ShadowFaxAuthInfo object that has both namespace and access token auth info.
     * @return ApiResult object that contains either a list of subscriptions or error type/message.
     */
    suspend fun getSubscriptionsByAuth(authInfo: ShadowFaxAuthInfo?): ApiResult<List<Subscription>>? {
        val module = notificationModule ?: return null
        return getSubscriptionsByAccessToken(module, authInfo ?: return null)
    }

    /**
     * Get subscriptions by subscription type and value.
     *
     * @param type  Subscription type.
     * @param value Subscription value.
     * @return ApiResult object that contains either a list of subscriptions or error type/message.
     */
    suspend fun getSubscriptionsByToken(type: String?, value: String?): ApiResult<List<Subscription>>? {
        val module = notificationModule ?: return null
        return getSubscriptionsByTypeAndValue(module, type, value)
    }

    /**
     * Sends association additions and removals through the notification module.
     * Returns null when no notification module exists.
     */
    suspend fun sendAssociationUpdate(
        toAdd: SubscriptionTags?,
        toRemove: SubscriptionTags?,
        authInfo: ShadowFaxAuthInfo? = null,
    ): ApiResult<Unit?>? {
        val module = notificationModule ?: return null
        return manageSubscriptions(module, toAdd, toRemove, authInfo)
    }

    /**
     * Registers the supported shadowfax message types.
     */
    fun registerMessengers(messengers: MutableList<out MessageManagerBase>, context: Context) {
        val applicationContext = context.applicationContext
        val shadowfaxFCM = ShadowfaxFCM.getInstance(applicationContext)
        // Stored before the module exists so notifyMessengers can read it once registration
        // succeeds.
        this.messengers = messengers
        // Runs asynchronously, so this method returns before the module is created or any
        // messenger is registered.
        CoroutineUtils.safeLaunch(GlobalScope) {
            val builder = FCMNotificationListenerConfig.Builder()

            val copy = messengers
            for (m in copy) {
                // Every filter must be added before build(), since the listener config is fixed
                // once the module is created.
                m.initialize(context.applicationContext)

                builder.addNotificationFilter(m.createNotificationFilter())
            }

            val listenerConfig = builder.build()
            val environmentId = applicationContext.getEnvironmentId()
            // Calling registerMessengers again replaces both the module and the messenger list.
            notificationModule = shadowfaxFCM.createNotificationModule(listenerConfig, environmentId)
            registerWithFcm()
        }
    }

    /**
     * Shows a system tray notification for the message, or logs it as discarded
     * when the channel does not post it.
     * @param message
     * @param intent
     * @param remoteMessage
     * @param sessionName analytics session name added to the intent, if any
     * @param channel
     * @param context
     */
    fun showNotification(
        message: NotificationContent,
        intent: Intent,
        remoteMessage: RemoteMessage,
        sessionName: String?,
        channel: NotificationChannel2,
        context: Context,
    ) {
        // Uses the application context so no activity context is held by the intent or the
        // PendingIntent.
        @Suppress("NAME_SHADOWING")
        val context = context.applicationContext

        val targetClass = activityClass
        if (targetClass != null) {
            intent.setClass(context, targetClass)
        } else {
            // Falls back to a splash activity by name when setActivityClass was never called.
            intent.setClassName(context, context.packageName + ".activities.SplashActivity")
        }

        // Both analytics extras are added together and only for a non-empty session name.
        if (!sessionName.isNullOrEmpty()) {
            intent.putExtra(
                "com.quatador.mobile.analytics.session_type",
                SessionType.NOTIFICATION.toString()
            )
            intent.putExtra(
                "com.quatador.mobile.analytics.session_name",
                sessionName
            )
        }

        // The request code cycles through 0..99. With FLAG_UPDATE_CURRENT, counters 5 and 105
        // share request code 5, so the later post replaces the earlier one's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId % 100,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The same modulo is used as the notification id, so a post 100 notifications later
        // replaces the tray entry. False means it was not posted and is logged as missing
        // permission.
        if (channel.postNotification(context, notificationId % 100) {
                buildNotification(
                    message,
                    pendingIntent,
                    it
                )
            }) {
            logUserNotificationReceived(message.title, remoteMessage)
            // Advances only after a successful post, so a discarded message leaves its slot for
            // the next one.
            notificationId++
        } else {
            logNotificationDiscarded(
                message.title,
                remoteMessage,
                "NoPermission:POST_NOTIFICATIONS"
            )
        }
    }

    fun setActivityClass(clz: Class<out Activity>) {
        activityClass = clz
    }

    /**
     * Removes associations built from the given names.
     * @param names
     * @return
     */
    suspend fun removeAssociations(
        names: List<String?>?,
        info: ShadowFaxAuthInfo?,
    ): ApiResult<Unit?>? {
        // Only removals; tag names are left null.
        return sendAssociationUpdate(null, SubscriptionTags(names, null), info)
    }
}
