// Stand-in for the event-logging SDK (not served): one link (view) shown with an event.
package com.yahoo.uda.yi13n.internal;

import java.util.Map;

import org.json.JSONObject;

public class LinkView {
    private final Map<String, String> values;

    public LinkView(Map<String, String> values) {
        this.values = values;
    }

    public JSONObject toJSONObject() {
        return new JSONObject(values);
    }
}
