// Stand-in for the event-logging SDK (not served): string key/values attached to an event.
package com.yahoo.uda.yi13n.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueContainer {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String key, String value) {
        if (key != null && value != null) values.put(key, value);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
