/*
 * Holds the server's latest connection advice as string key-value pairs. It starts from defaults:
 * timeout 5000, interval 0, reconnect retry. Advice read from a message overwrites matching keys
 * and adds new ones. Keys are never removed, so reset only restores the three default keys and
 * keeps any other keys the server added.
 */
package messaging.client;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

import messaging.message.BayeuxMessage;

class ConnectionAdvice {
    private final ConcurrentMap<String, String> advice =
            new ConcurrentHashMap<>();

    public ConnectionAdvice() {
        setDefaults();
    }

    private void setDefaults() {
        advice.put("timeout", "5000");
        advice.put("interval", "0");
        advice.put("reconnect", "retry");
    }

    public String getAdvice(String field) {
        return advice.get(field);
    }

    public void reset() {
        setDefaults();
    }

    public void setAdvice(String field, String value) {
        advice.put(field, value);
    }

    public void updateFromMessage(BayeuxMessage bayeuxMessage) {
        JSONObject advice = bayeuxMessage.getAdvice();
        if (advice != null) {
            Iterator iterator = advice.keys();
            while (iterator.hasNext()) {
                String field = (String) iterator.next();

                if (field != null) {
                    // optString gives the value's string form, so a numeric interval of 1000 is
                    // stored as "1000", which BayeuxClient later parses with Integer.parseInt.
                    String value = advice.optString(field);
                    if (value != null) {
                        this.setAdvice(field, value);
                    }
                }
            }
        }
    }
}
