/*
 * Converts the collected pairs into a JSONObject with each value's type decided per pair.
 */
package app.telemetry2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parameters of one event, in the order they were added; null values are dropped.
 */
public class EventParams {
    private final Map<String, Object> pairs = new LinkedHashMap<>();

    public EventParams addPair(String key, Object value) {
        // Null keys are dropped too. A repeated key replaces the earlier value but keeps its first
        // position.
        if (key != null && value != null) {
            pairs.put(key, value);
        }
        return this;
    }

    public Map<String, Object> getPairs() {
        return pairs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> pair : pairs.entrySet()) {
            try {
                // Numbers and booleans stay typed, and any other value is stored as its
                // String.valueOf text. A pair whose put fails, such as a NaN double, is skipped.
                json.put(pair.getKey(), pair.getValue() instanceof Number || pair.getValue() instanceof Boolean ? pair.getValue() : String.valueOf(pair.getValue()));
            } catch (Exception ignored) {
            }
        }
        return json;
    }
}
