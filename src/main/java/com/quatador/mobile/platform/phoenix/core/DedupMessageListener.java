package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import push.d_2;

import org.json.JSONObject;

/**
 * Record messages from Comet and disallow all subsequent duplicates.
 */

class DedupMessageListener implements d_2 {

    private d_2 delegate;
    private PushMessageDeduplicator messageStore;

    DedupMessageListener(d_2 delegate, Context context) {
        this.delegate = delegate;
        this.messageStore = PushMessageDeduplicator.getInstance(context);
    }


    @Override
    public void a(String userId, Zc.d_2 paramSubscriptionType, JSONObject message) {
        // Null and already-seen messages are dropped. A message is recorded before it is passed
        // on, so a duplicate that arrives while the delegate runs is also dropped.
        if (message != null && !messageStore.isDuplicate(message)) {
            messageStore.recordMessage(message);
            delegate.a(userId, paramSubscriptionType, message);

        }
    }
}
