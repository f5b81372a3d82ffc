package config;

import android.content.Context;

/**
 * Config server of each environment. The system property "bus.config.url" points every
 * environment at another server, such as a local one.
 */
public enum Environment {
    PRODUCTION("https://config.portal.example/api/v1/config"),
    STAGING("https://config-staging.portal.example/api/v1/config"),
    DEV("https://config-dev.portal.example/api/v1/config");

    private final String url;

    Environment(String url) {
        this.url = url;
    }

    public String getUrl(boolean debug, Context context) {
        String override = System.getProperty("bus.config.url");
        if (override != null && !override.isEmpty()) {
            return override;
        }
        return debug && this == PRODUCTION ? STAGING.url : url;
    }
}
