/*
 * Wraps another message listener and forwards only non-null messages that the shared
 * PushMessageDeduplicator for the context does not report as duplicates. Each forwarded message is
 * recorded before it is delegated, so a repeat of it arriving later is filtered out.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import core.NotificationType;
import push.MessageListener;

import org.json.JSONObject;

/**
 * Record messages from Comet and disallow all subsequent duplicates.
 */

class DedupMessageListener implements MessageListener {

    private MessageListener delegate;
    private PushMessageDeduplicator messageStore;

    DedupMessageListener(MessageListener delegate, Context context) {
        this.delegate = delegate;
        this.messageStore = PushMessageDeduplicator.getInstance(context);
    }


    @Override
    public void onMessage(String userId, NotificationType paramSubscriptionType, JSONObject message) {
        if (message != null && !messageStore.isDuplicate(message)) {
            messageStore.recordMessage(message);
            delegate.onMessage(userId, paramSubscriptionType, message);

        }
    }
}
