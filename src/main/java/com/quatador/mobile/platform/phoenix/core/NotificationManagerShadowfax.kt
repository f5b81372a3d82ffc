/*
 * Sets up delivery of auth notifications. Construction creates the notification channel, a
 * NotificationHandler and a CometManager, and subscribe registers accounts with Comet. Push starts
 * lazily: registerPushTokenChangeListener runs onPushTokenReady on a shared executor. That method
 * builds the Shadowfax FCM module once, guarded by isPushServiceInitialized, and passes the
 * current and later tokens to AuthManager. FCM messages whose meta topic is auth reach
 * handlePushMessage, which tracks receipt and hands the parsed data JSON to the handler.
 */
package com.quatador.mobile.platform.phoenix.core

import app.logging.AppLogger
import com.quatador.mobile.platform.phoenix.core.NotificationTracker.trackNotificationReceived
import android.content.Context
import app.util2.SharedExecutor
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

open class NotificationManagerShadowfax(private val context: Context) : INotificationManager {
    /**
     * Set to true by the first onPushTokenReady call; later calls skip initPushService but reuse
     * shadowfaxModule.
     */
    val isPushServiceInitialized = AtomicBoolean(false)
    /**
     * Assigned only in initPushService, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shadowfaxModule: ShadowfaxNotificationModule
    internal lateinit var cometManager: CometManager
    internal var handler: NotificationHandler

    init {
        AuthNotificationHelper.createNotificationChannel(context)
        handler = NotificationHandler(context)
        initComet()
    }

    private fun initComet() {
        AppLogger.setLogLevel(android.util.Log.ERROR)
        cometManager = CometManager(context)
    }

    fun createPushNotificationModule(): ShadowfaxNotificationModule {
        // The filter matches messages whose meta.topic equals auth, and handlePushMessage checks
        // the topic again after parsing.
        val notificationFilter = ShadowfaxFCMNotificationFilter().withNextPath("meta").withNextPath("topic").withEqual("auth")
        notificationFilter.setNotificationListener(createListenerForPush())
        val config = FCMNotificationListenerConfig.Builder().addNotificationFilter(notificationFilter).build()
        return ShadowfaxFCM.getInstance(context).createNotificationModule(config, null)
    }

    fun createListenerForPush(): ShadowfaxFCMNotificationFilter.INotificationListener {
        return PushMetaNotificationListener({ message -> handlePushMessage(this@NotificationManagerShadowfax, message) }, this.context)
    }

    open fun initPushService() {
        ShadowfaxFCM.getInstance(context)
        shadowfaxModule = createPushNotificationModule()
    }

    fun registerPushTokenChangeListener(authManager: AuthManager) {
        // Runs off the calling thread because push initialization and token registration happen in
        // onPushTokenReady.
        SharedExecutor.getInstance().execute { onPushTokenReady(this@NotificationManagerShadowfax, authManager) }
    }

    override fun subscribe(account: Account2) {
        cometManager.registerAccountToComet2(context, account)
    }

    companion object {
        private fun handlePushMessage(manager: NotificationManagerShadowfax, message: RemoteMessage) {
            val metaString = message.data["meta"]
            val dataString = message.data["data"]
            // Both the meta and data keys must be present; otherwise the message is dropped.
            if (metaString != null && dataString != null) {
                try {
                    val meta = JSONObject(metaString)
                    if ("auth" == meta.optString("topic")) {
                        trackNotificationReceived(manager.context, "phnx_account_key_notification_received_push", meta)
                        // Only the data payload goes to the handler; meta serves just the topic
                        // check and tracking.
                        manager.handler.handleNotification(JSONObject(dataString))
                    }
                } catch (e: JSONException) {
                    // malformed messages are ignored
                }
            }
        }

        // initializes push once and forwards the current and future push tokens
        private fun onPushTokenReady(manager: NotificationManagerShadowfax, authManager: AuthManager) {
            // The lock together with compareAndSet means initPushService runs once even when
            // several executor tasks start together. Each later call goes on with the existing
            // module.
            synchronized(manager.isPushServiceInitialized) {
                if (manager.isPushServiceInitialized.compareAndSet(false, true)) {
                    // only one thread can execute the block and init push service.
                    manager.initPushService()
                }
            }
            // A missing or empty current token is not forwarded; the listener registered below
            // passes on later tokens.
            if (!manager.shadowfaxModule.pushToken.isNullOrEmpty()) {
                authManager.setPushToken(manager.shadowfaxModule.pushToken)
            }
            val tokenChangeListener = Shadowfax.TokenChangeListener { newToken -> updatePushToken(authManager, newToken) }
            manager.shadowfaxModule.registerTokenChangeListener("YAK", tokenChangeListener)
            Telemetry.getInstance().logEvent("phnx_account_key_shfx_init_success", null)
        }

        private fun updatePushToken(authManager: AuthManager, newToken: String?) {
            // Null or empty tokens are skipped, so AuthManager is never handed a blank token.
            if (!newToken.isNullOrEmpty()) {
                authManager.setPushToken(newToken)
            }
        }
    }
}
