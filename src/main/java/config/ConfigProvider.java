/*
 * Declares the remote-config provider's operations and hands out YConfigManager's instance as the
 * implementation. The concrete methods only forward: fetch(listener) registers the listener and
 * then starts the fetch, and setParameter stores through storeValue.
 */
package config;

import android.content.Context;

import appconfig.AppConfig;

import com.yahoo.android.yconfig.internal.YConfigManager;

/**
 * Entry point of the remote config: one provider per process, reached through getInstance.
 */
public abstract class ConfigProvider {

    /**
     * Every call goes to YConfigManager.getInstance, so the provider is whatever that returns for
     * the context.
     */
    public static ConfigProvider getInstance(Context context) {
        return YConfigManager.getInstance(context);
    }

    public abstract ConfigSession getDefaultSnapshot();

    public abstract ConfigSession getSnapshot(String namespace);

    public abstract void addListener(ConfigListener listener);

    public abstract ConfigProvider addOverride(String name, String version);

    public abstract void storeValue(String key, String value);

    public abstract void fetchConfig();

    public void fetch() {
        fetchConfig();
    }

    public void fetch(ConfigListener listener) {
        addListener(listener);
        fetchConfig();
    }

    public void setParameter(String key, String value) {
        storeValue(key, value);
    }

    /**
     * Calls attach(this) on the shared AppConfig on every call and returns its result.
     */
    public AppConfig getAppConfig() {
        return AppConfig.getInstance().attach(this);
    }
}
