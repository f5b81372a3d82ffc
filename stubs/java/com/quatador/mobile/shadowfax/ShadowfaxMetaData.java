// Stand-in for the push messaging SDK (not served): the analytics fields of a push message.
package com.quatador.mobile.shadowfax;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class ShadowfaxMetaData {
    final String messageId;
    final Map<String, String> data;

    private ShadowfaxMetaData(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public static ShadowfaxMetaData from(RemoteMessage message) {
        return new ShadowfaxMetaData(message.getMessageId(), new HashMap<>(message.getData()));
    }
}
