/*
 * Shows push messages as text notifications, forwards them to listeners, and keeps category
 * subscriptions in line with the stored settings. createNotificationFilter sets up a filter on the
 * "type" path with the value "announcement" and sends each message it passes to dispatchMessage.
 * dispatchMessage builds an Intent from the message data and hands it to
 * MessengerManager.showNotification, then calls every listener. appContext is lateinit, so
 * initialize must run before register, showNotification or the category methods. register sends
 * one association update from a GlobalScope coroutine, adding the enabled categories and removing
 * the disabled ones.
 */
package app.debug

import android.content.Context
import android.content.Intent
import app.logging.AppLogger
import app.resources2.ResourceIds2
import app.settings.NotificationChannel2
import app.settings.SettingsHelper
import app.util3.CoroutineUtils
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter
import kotlinx.coroutines.GlobalScope
import notify.content.NotificationContent
import java.util.concurrent.CopyOnWriteArrayList

object MessageManager : MessageManagerBase() {
    private val maxRetries = 3
    private val retryDelayMillis = 5_000L

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private var registered = false
    /**
     * Iteration works on a snapshot, so a listener added or removed during dispatch causes no
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<NotificationListener>()
    private val channel = NotificationChannel2.MainChannel

    /**
     * Called once per dispatched message, after the notification has been shown.
     */
    interface NotificationListener {
        fun onNotificationReceived(message: RemoteMessage)
    }

    /**
     * Each category has its own enabled flag in SettingsHelper and its own string resource label.
     */
    enum class NotificationCategory {
        Breaking,
        Operation,
        Debug,
    }

    /**
     * The notification goes out before any listener runs, so an exception in showNotification
     * means no listener is called.
     */
    private fun dispatchMessage(message: RemoteMessage) {
        AppLogger.debug("MessageManager", "receive message: ${message.data}")
        showNotification(message)
        for (listener in listeners) {
            listener.onNotificationReceived(message)
        }
    }

    private fun showNotification(msg: RemoteMessage) {
        AppLogger.debug("MessageManager", "message data${msg.data}")
        AppLogger.debug("MessageManager", "message type ${msg.data["type"]}")
        AppLogger.debug("MessageManager", "message url ${msg.data["url"]}")
        AppLogger.debug("MessageManager", "message title ${msg.data["title"]}")
        AppLogger.debug("MessageManager", "message body ${msg.data["body"]}")
        val intent = Intent()
        intent.putExtra("title", msg.data["title"])
        intent.putExtra("body", msg.data["body"])
        // RemoteMessage is Parcelable, so the whole message travels in the Intent next to the
        // single fields.
        intent.putExtra("message", msg)
        intent.putExtra("type", msg.data["type"])
        val url = msg.data["url"]
        // A null or empty url leaves the extra absent rather than storing an empty string.
        if (!url.isNullOrEmpty()) {
            intent.putExtra("url", url)
        }
        // The data "type" value is also passed as the session name.
        MessengerManager.showNotification(
            message = NotificationContent.TextContent(
                msg.data["title"], msg.data["body"]
            ),
            intent = intent,
            remoteMessage = msg,
            sessionName = msg.data["type"],
            channel = channel,
            context = appContext
        )
    }

    private fun resolveCategoryKey(category: NotificationCategory): String? {
        return when (category) {
            NotificationCategory.Breaking -> null
            NotificationCategory.Operation -> null
            NotificationCategory.Debug -> null
        }
    }

    /**
     * The labels come from string resources, so they follow the current locale and need initialize
     * to have run.
     */
    private fun resolveCategoryLabel(category: NotificationCategory): String {
        return when (category) {
            NotificationCategory.Breaking -> appContext.getString(ResourceIds2.notification_category_breaking)
            NotificationCategory.Operation -> appContext.getString(ResourceIds2.notification_category_operation)
            NotificationCategory.Debug -> appContext.getString(ResourceIds2.notification_category_debug)
        }
    }

    override fun initialize(context: Context) {
        // Keeping the application context means this singleton holds no reference to an Activity.
        appContext = context.applicationContext
    }

    override fun register() {
        // The flag is set at once, but the update happens in the coroutine, so register returns
        // before anything is sent.
        registered = true
        // Splits the categories by their stored setting and updates the subscriptions.
        CoroutineUtils.launch(GlobalScope) {
            val helper = SettingsHelper(appContext)
            val enabledCategories = mutableListOf<NotificationCategory>()
            val disabledCategories = mutableListOf<NotificationCategory>()

            // Each category lands in exactly one list: with Breaking on and Operation and Debug
            // off, the add list has one label and the remove list has two.
            if (helper.isNotificationBreakingEnabled2) {
                enabledCategories.add(NotificationCategory.Breaking)
            } else {
                disabledCategories.add(NotificationCategory.Breaking)
            }
            if (helper.isNotificationOperationEnabled2) {
                enabledCategories.add(NotificationCategory.Operation)
            } else {
                disabledCategories.add(NotificationCategory.Operation)
            }
            if (helper.isNotificationDebugEnabled2) {
                enabledCategories.add(NotificationCategory.Debug)
            } else {
                disabledCategories.add(NotificationCategory.Debug)
            }

            // Labels and categories are both mapped from the same list, so the entries at index i
            // in each belong to the same category.
            MessengerManager.sendAssociationUpdate(
                toAdd = SubscriptionTags(
                    labels = enabledCategories.map(::resolveCategoryLabel),
                    categories = enabledCategories.map(::resolveCategoryKey),
                ),
                toRemove = SubscriptionTags(
                    labels = disabledCategories.map(::resolveCategoryLabel),
                    categories = disabledCategories.map(::resolveCategoryKey),
                ),
            )
        }
    }

    override fun createNotificationFilter(): ShadowfaxFCMNotificationFilter {
        val listener = ShadowfaxFCMNotificationFilter.INotificationListener {
            message ->
            dispatchMessage(message)
        }
        return ShadowfaxFCMNotificationFilter().apply {
            withNextPath("type").withEqual("announcement")
            setNotificationListener(listener)
        }
    }

    /**
     * Adds a single category without touching the others, and suspends until MessengerManager
     * returns.
     */
    suspend fun subscribeCategory(category: NotificationCategory) =
        MessengerManager.updateAssociations(
            listOf(resolveCategoryLabel(category)),
            listOf(resolveCategoryKey(category)),
            null,
        )

    /**
     * Unlike subscribeCategory, this passes only the label, not the category key.
     */
    suspend fun unsubscribeCategory(category: NotificationCategory) =
        MessengerManager.removeAssociations(listOf(resolveCategoryLabel(category)), null)
}
