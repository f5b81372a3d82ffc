/*
 * One shared instance holds the first ConfigProvider attached. Each read asks the provider for its
 * default snapshot again rather than caching one. The remote getters fall back from a typed value
 * to the string form, and give null or the default when neither works.
 */
package appconfig;

import android.content.Context;

import config.ConfigProvider;
import config.ConfigSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's values from the remote config, read from the app's own namespace of the config in
 * force. Remote reads also accept a value sent as encoded JSON text.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private volatile ConfigProvider provider;

    public static AppConfig getInstance() {
        return instance;
    }

    public void init(Context context) {
        attach(ConfigProvider.getInstance(context));
    }

    public AppConfig attach(ConfigProvider provider) {
        // Only the first provider sticks. Later init or attach calls change nothing, and passing
        // null leaves the provider unset.
        if (this.provider == null) {
            this.provider = provider;
        }
        return this;
    }

    private ConfigSession session() {
        // Any read before init or attach throws IllegalStateException instead of returning a
        // default.
        if (provider == null) {
            throw new IllegalStateException("AppConfig is not initialised");
        }
        return provider.getDefaultSnapshot();
    }

    public String getString(String key) {
        return session().getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return session().getBoolean(key, defaultValue);
    }

    public boolean getRemoteBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        // The match ignores case: "TRUE" gives true, "False" gives false, and any other text such
        // as "1" gives defaultValue.
        return "true".equalsIgnoreCase(value) || (!"false".equalsIgnoreCase(value) && defaultValue);
    }

    public JSONObject getJsonObject(String key) {
        return session().getJsonObject(key);
    }

    public JSONArray getJsonArray(String key) {
        return session().getJsonArray(key);
    }

    public JSONObject getRemoteJsonObject(String key) {
        // A value already stored as an object wins. Only otherwise is the string form parsed, and
        // text that is not a JSON object gives null rather than an exception.
        JSONObject value = getJsonObject(key);
        if (value != null) {
            return value;
        }
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONArray getRemoteJsonArray(String key) {
        JSONArray value = getJsonArray(key);
        if (value != null) {
            return value;
        }
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
