/*
 * Receives a fetch's progress: its start, success, or failure with a ConfigError.
 */
package com.yahoo.android.yconfig.internal;

import config.ConfigError;

public interface FetchCallback {
    void onStart();

    void onSuccess();

    void onError(ConfigError error);
}
