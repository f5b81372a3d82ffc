/*
 * Routes Bayeux messages and failures to Channel objects keyed by channel name, and reacts to
 * connection events. While suspended, messages for non-meta channels are written to
 * SharedPreferences, one per channel name, and onResume replays them; meta channel messages are
 * always delivered at once. onDisconnect drops every non-meta channel and sends a failure to each
 * meta channel's waiting listeners. Messages for names with no registered Channel are ignored.
 */
package messaging.client.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import messaging.CometError;
import messaging.CometManager;
import messaging.client.ConnectionListener;
import messaging.message.BayeuxMessage;
import messaging.message.MessageException;
import messaging.MessageListener;
import messaging.util.AppState;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager implements MessageListener, ConnectionListener {
    private static final String LOG_TAG = "bd.d";
    private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Starts from AppState.isActive() at construction; after that only onResume and onSuspend
     * change it.
     */
    private boolean enabled = AppState.isActive();

    // Delivers the messages that were queued while the manager was suspended.
    private void restoreQueuedMessages() {
        // The stored map is copied and then cleared before replay, so each queued message is
        // delivered at most once; one that fails to parse is logged and lost.
        SharedPreferences sharedPreferences = CometManager.getContext().getSharedPreferences("notification_comet_messages_to_deliver", Context.MODE_PRIVATE);
        Map<String, ?> all = sharedPreferences.getAll();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.apply();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            // The cast holds because persistMessage writes only string values into this file.
            String value = (String) entry.getValue();
            Channel channel = this.channels.get(key);
            // A message queued for a channel removed since then, for example by onDisconnect, is
            // dropped.
            if (channel != null) {
                try {
                    channel.deliverSuccess(new BayeuxMessage(new JSONObject(value)));
                } catch (JSONException e) {
                    Logger2.error(LOG_TAG, "JSON error:" + e.getMessage());
                }
            }
        }
    }

    private List<Channel> getConnectedChannels() {
        // Collects only the meta channels, the ones onDisconnect sends a failure to.
        List synchronizedList = Collections.synchronizedList(new ArrayList());
        for (Channel channel : this.channels.values()) {
            if (channel.isMeta()) {
                synchronizedList.add(channel);
            }
        }
        return synchronizedList;
    }

    private void persistMessage(String channelName, BayeuxMessage message) {
        SharedPreferences.Editor edit = CometManager.getContext().getSharedPreferences("notification_comet_messages_to_deliver", Context.MODE_PRIVATE).edit();
        // Keyed by channel name, so a later message replaces an earlier one: two messages on one
        // channel while suspended leave only the second to replay.
        edit.putString(channelName, message.toString());
        edit.apply();
    }

    @Override
    public void onFailure(BayeuxMessage message, CometError failure) {
        String channelName = message.getChannel();
        // A failure with a null or empty channel name throws AssertionError, while onMessage just
        // returns in that case.
        if (!TextUtils.isEmpty(channelName)) {
            Channel channel = this.channels.get(channelName);
            if (channel == null) {
                return;
            }
            channel.deliverFailure(message, failure);
            return;
        }
        throw new AssertionError();
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        String channelName = message.getChannel();
        if (TextUtils.isEmpty(channelName)) {
            return;
        }
        Channel channel = this.channels.get(channelName);
        if (channel == null) {
            return;
        }
        // Meta channels stay live while suspended, so handshake, connect and subscribe replies are
        // still handled.
        if (channel.isMeta() || this.enabled) {
            channel.deliverSuccess(message);
        } else {
            persistMessage(channelName, message);
        }
    }

    /**
     * Returns the names of every non-meta channel, as a new list built on each call.
     */
    public List<String> getUnconnectedChannelNames() {
        List<String> synchronizedList = Collections.synchronizedList(new ArrayList());
        for (Channel channel : this.channels.values()) {
            if (!channel.isMeta()) {
                synchronizedList.add(channel.getName());
            }
        }
        return synchronizedList;
    }

    @Override
    public void onClientIdUpdated(String clientId) {
    }

    @Override
    public void onDisconnect() {
        // Removing the non-meta channels also drops their CallbackListeners, so no message is
        // forwarded on them until they are created again.
        for (String channelName : getUnconnectedChannelNames()) {
            this.channels.remove(channelName);
        }
        for (Channel channel : getConnectedChannels()) {
            try {
                // A synthetic failure is sent to each meta channel; because meta listeners are
                // removed once notified, this empties them. If the failure message cannot be
                // built, the listeners are cleared without being notified.
                channel.deliverFailure(BayeuxMessage.create(channel.getName(), null), new CometError("disconnect called, will not send other messages"));
            } catch (MessageException e) {
                channel.clearListeners();
            }
        }
    }

    @Override
    public void onResume() {
        this.enabled = true;
        restoreQueuedMessages();
    }

    @Override
    public void onSuspend() {
        this.enabled = false;
    }

    public Channel getOrCreateChannel(String channelName) {
        // putIfAbsent keeps any existing Channel, so repeat calls return the same object and
        // listeners build up on it; a new Channel is still constructed and thrown away on each
        // call.
        this.channels.putIfAbsent(channelName, new Channel(channelName));
        return this.channels.get(channelName);
    }

    public boolean hasChannel(String channelName) {
        return this.channels.containsKey(channelName);
    }

    public void removeChannel(String channelName) {
        // Meta channels can never be removed through this method, and an unknown name is only
        // logged.
        if (Channel.isMetaChannelName(channelName)) {
            Logger2.warn(LOG_TAG, "Removing a meta channel is not allowed: " + channelName);
        } else if (!hasChannel(channelName)) {
            Logger2.error(LOG_TAG, "Channel to remove does not exists");
        } else {
            this.channels.remove(channelName);
        }
    }
}
