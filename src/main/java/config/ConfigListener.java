package config;

/**
 * Receives the outcome of a config fetch on the main thread.
 */
public interface ConfigListener {
    void onError(ConfigError error);

    void onSuccess();

    default void onStart() {}

    default void onComplete() {}
}
