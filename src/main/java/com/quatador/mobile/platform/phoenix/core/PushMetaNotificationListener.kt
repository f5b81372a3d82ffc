/*
 * Wraps another notification listener. Each incoming message's "meta" data field is wrapped as
 * {"meta": ...}, checked against the shared deduplicator, recorded, and only then forwarded.
 * Messages with no meta field, or whose meta is not JSON object text, are dropped without being
 * forwarded.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter
import org.json.JSONException
import org.json.JSONObject

/**
 * A listener that forwards a push message only when its meta data has not been seen before.
 */
class PushMetaNotificationListener(private val pushMessageListener: ShadowfaxFCMNotificationFilter.INotificationListener, context: Context) : ShadowfaxFCMNotificationFilter.INotificationListener {
    private val store: PushMessageDeduplicator = PushMessageDeduplicator.getInstance(context)

    override fun onNotificationReceived(message: RemoteMessage) {
        val pushMetaJson = extractMetaJson(message)
        if (pushMetaJson != null) {
            if (store.isDuplicate(pushMetaJson)) {
                // The message was already processed.
                return
            }
            // Store the new keys.
            store.recordMessage(pushMetaJson)
            // The message is recorded before being forwarded, so a repeat delivery is dropped even
            // if the wrapped listener throws.
            pushMessageListener.onNotificationReceived(message)
        }
    }

    /**
     * Returns null when the data has no "meta" key or its value fails to parse as a JSON object;
     * the parse error is swallowed.
     */
    fun extractMetaJson(message: RemoteMessage): JSONObject? {
        return try {
            var metaJsonObject: JSONObject? = null
            val remoteMetaMap = message.data["meta"]
            if (remoteMetaMap != null) {
                metaJsonObject = JSONObject()
                metaJsonObject.put("meta", JSONObject(remoteMetaMap))
            }
            metaJsonObject
        } catch (ignore: JSONException) {
            null
        }
    }
}
