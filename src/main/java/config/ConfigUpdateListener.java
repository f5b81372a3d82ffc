/*
 * Callbacks for a config update succeeding, failing with a ConfigError, or updates being cleared.
 */
package config;

public interface ConfigUpdateListener {
    void onUpdateSucceeded();

    void onUpdatesCleared();

    void onUpdateError(ConfigError error);
}
