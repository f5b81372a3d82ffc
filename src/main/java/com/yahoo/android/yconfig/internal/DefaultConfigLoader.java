/*
 * Reads default_config.json once, in the constructor, through a RequestFactory request, and keeps
 * the body text for getDefaultJson. If the request reports an error, defaultJson stays null. If
 * reading the body throws, the shared YConfigManager error count is incremented and a warning is
 * logged.
 */
package com.yahoo.android.yconfig.internal;

import app.config.yconfig.ConfigRequest;
import app.config.yconfig.RequestFactory;
import app.logging.AppLogger;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * Loads the JSON format properties found in default_config.json
 */
public class DefaultConfigLoader {

    private RequestFactory fileLoader;
    private String defaultJson;

    public DefaultConfigLoader(Context context) {
        this.fileLoader = new RequestFactory(context);
        loadDefaults();
    }

    @TargetApi(11)
    private void loadDefaults() {
        ConfigRequest request = fileLoader.createRequest("default_config.json", null);
        request.run();
        if (request.getError() != null) {
            return;
        }
        try {
            defaultJson = request.getBody();
        } catch (Exception e) {
            YConfigManager.incrementErrorCount();
            AppLogger.warnWithCause("YCONFIG", "Invalid json format in default config file.", e);
        }
    }

    public String getDefaultJson() {
        return defaultJson;
    }
}
