package push;

import core.NotificationType;

import org.json.JSONObject;

/**
 * A listener for incoming messages from the notification service.
 */
public interface MessageListener {
    /**
     * Receive custom incoming message object
     * @param userId the user this message is targeted to
     * @param type the type of the message
     * @param obj JSONObject of the incoming message
     */
    void onMessage(String userId, NotificationType type, JSONObject obj);
}
