/*
 * Keeps services keyed by their exact runtime class, together with one ConfigStore built around
 * this registry and one UserIdStore.
 */
package statemachine;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import user.UserIdStore;

/**
 * Registry of the services the states look up by class, with the state machine that uses them.
 */
public class ConfigFactory {
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final ConfigStore configStore = new ConfigStore(this);
    private final UserIdStore userIdStore = new UserIdStore();
    private final boolean debug;

    private ConfigFactory(boolean debug) {
        this.debug = debug;
    }

    public static ConfigFactory create(Context context, boolean debug) {
        return new ConfigFactory(debug);
    }

    public void register(Object service) {
        // The key is the concrete class, so get must be asked with that class: asking by an
        // interface returns null. A second service of the same class replaces the first.
        services.put(service.getClass(), service);
    }

    public <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public UserIdStore getUserIdStore() {
        return userIdStore;
    }
}
