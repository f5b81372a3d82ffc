/*
 * Wraps one Bayeux message as a JSONObject. create() builds outgoing messages with a fresh id and
 * the fields that handshake and connect need, and the getters read reply fields, giving null or a
 * default when a field is absent. The wrapper keeps the object it was given, so later changes to
 * that object show in every getter.
 */
package messaging.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One Bayeux message, kept as the JSON object that travels on the wire.
 */
public class BayeuxMessage {
    /**
     * Shared by all messages in the process; incrementAndGet gives ids starting at 1 that stay
     * unique across threads.
     */
    private static final AtomicLong nextId = new AtomicLong();
    private final JSONObject json;

    public BayeuxMessage(JSONObject json) {
        this.json = json;
    }

    public static BayeuxMessage create(String channel, String clientId) throws MessageException {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("id", String.valueOf(nextId.incrementAndGet()));
            // Left out when null, as on a handshake, which has no client id yet.
            if (clientId != null) {
                json.put("clientId", clientId);
            }
            // A handshake declares protocol version 1.0 with long-polling as its only transport,
            // and a connect names long-polling as its connection type.
            if ("/meta/handshake".equals(channel)) {
                json.put("version", "1.0");
                json.put("supportedConnectionTypes", new JSONArray().put("long-polling"));
            } else if ("/meta/connect".equals(channel)) {
                json.put("connectionType", "long-polling");
            }
            return new BayeuxMessage(json);
        } catch (JSONException e) {
            // JSONException is wrapped, so callers handle a single checked MessageException.
            throw new MessageException("Cannot create message for " + channel, e);
        }
    }

    public String getChannel() {
        return json.optString("channel", null);
    }

    public String getClientId() {
        return json.optString("clientId", null);
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getSubscription() {
        return json.optString("subscription", null);
    }

    public String getError() {
        return json.optString("error", null);
    }

    public boolean isSuccessful() {
        // A missing successful field counts as a failure.
        return json.optBoolean("successful", false);
    }

    public JSONObject getData() {
        return json.optJSONObject("data");
    }

    public JSONObject getAdvice() {
        return json.optJSONObject("advice");
    }

    public JSONObject getExt() {
        return json.optJSONObject("ext");
    }

    public boolean isLoggable() {
        JSONObject ext = getExt();
        // Loggable unless ext sets loggable to false; a message with no ext is loggable.
        return ext == null || ext.optBoolean("loggable", true);
    }

    public boolean isSuppressed() {
        JSONObject ext = getExt();
        // Suppressed only when ext sets suppressed to true; a message with no ext is not
        // suppressed.
        return ext != null && ext.optBoolean("suppressed", false);
    }

    public JSONObject getJsonObject() {
        return json;
    }

    /**
     * Returns the same object as getJsonObject, not a copy.
     */
    public JSONObject toJson() {
        return json;
    }

    public String getPayload() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
