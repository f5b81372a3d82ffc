/*
 * Collects one variant's property values keyed by domain and key, and renders them as nested JSON.
 * put adds or replaces the value for a key, and toJson groups the entries by domain, converting
 * each value through ConfigParser.toJsonCompatible.
 */
package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named variant (bucket) of an experiment: its values by property key.
 */
public class VariantSet {
    public final String name;
    private final HashMap<PropertyKey, Object> entries = new HashMap<>();

    public VariantSet(String name) {
        this.name = name;
    }

    public void put(PropertyKey key, Object value) {
        entries.put(key, value);
    }

    /**
     * Returns the field's own map, so changes made through it also show in getKeys, toJson and
     * toString.
     */
    public Map<PropertyKey, Object> getEntries() {
        return entries;
    }

    public Set<PropertyKey> getKeys() {
        return entries.keySet();
    }

    public String getAssignedValue() {
        return name;
    }

    /** {domain: {key: value}} in the form the config document uses for variants. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<PropertyKey, Object> entry : entries.entrySet()) {
            String domain = entry.getKey().getDomain();
            // Entries of one domain share one object, so keys (ads, size) and (ads, color) give
            // {ads: {size: ..., color: ...}}.
            JSONObject domainJson = json.optJSONObject(domain);
            if (domainJson == null) {
                domainJson = new JSONObject();
                json.put(domain, domainJson);
            }
            domainJson.put(entry.getKey().getKey(), ConfigParser.toJsonCompatible(entry.getValue()));
        }
        return json;
    }

    @Override
    public String toString() {
        return name + entries;
    }
}
