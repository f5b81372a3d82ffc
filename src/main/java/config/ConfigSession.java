/*
 * Reads typed values of one namespace from the holder's primary VariableMap, building a
 * PropertyKey of namespace and key for each lookup. The map is fetched again on every call, so a
 * primary that the holder replaces is seen without a new session.
 */
package config;

import android.content.Context;

import com.yahoo.android.yconfig.internal.ConfigSourceHolder;
import com.yahoo.android.yconfig.internal.PropertyKey;
import com.yahoo.android.yconfig.internal.VariableMap;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read view of one namespace (domain) of the config in force, the holder's primary map.
 */
public class ConfigSession {

    public static class SessionOptions {
    }

    private final Context context;
    private final String namespace;
    private final Object waitLock;
    private final ConfigSourceHolder holder;

    public ConfigSession(Context context, String namespace, Object waitLock, ConfigSourceHolder holder) {
        this.context = context;
        this.namespace = namespace;
        this.waitLock = waitLock;
        this.holder = holder;
    }

    private Map<PropertyKey, Object> values() {
        VariableMap primary = holder.getPrimary();
        // Before any primary map exists this is null, so contains reports false and the string and
        // boolean getters return their defaults.
        return primary == null ? null : primary.getValues();
    }

    private PropertyKey key(String key) {
        return new PropertyKey(namespace, key);
    }

    public boolean contains(String key) {
        Map<PropertyKey, Object> map = values();
        return map != null && map.get(key(key)) != null;
    }

    public String getString(String key, String defaultValue) {
        // contains treats a key mapped to null as absent, so such a key also yields the default.
        return contains(key) ? VariableMap.getString(key(key), values()) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = contains(key) ? VariableMap.getBoolean(key(key), values()) : null;
        return value == null ? defaultValue : value;
    }

    /**
     * The JSON getters skip contains and pass the map, which may be null, straight to VariableMap.
     */
    public JSONObject getJsonObject(String key) {
        return VariableMap.getJsonObject(key(key), values());
    }

    public JSONArray getJsonArray(String key) {
        return VariableMap.getJsonArray(key(key), values());
    }
}
