/*
 * Performs one network fetch for FetchParams input and picks the next state from the result.
 * transport.run is called synchronously on the calling thread. With no error, the same params go
 * to HandlingFetchResult. Otherwise the error is logged, recorded in the cache store with the
 * elapsed time, passed to the callback's onError, and the params go to WaitingNextRetry.
 */
package com.yahoo.android.yconfig.internal.state;

import app.logging.AppLogger;

import com.yahoo.android.yconfig.internal.FetchCallback;
import com.yahoo.android.yconfig.internal.FetchParams;
import com.yahoo.android.yconfig.internal.YConfigManager;

import java.util.HashMap;

import statemachine.State;
import statemachine.StateContext;

import config.ConfigError;

import cache.CacheStore;

import storage.ConfigJsonStore;

import app.config.yconfig.ConfigRequest;

public class Fetching implements State {
    @Override
    public Object handle(final Object input, final StateContext context) {
        if (!(input instanceof FetchParams)) {
            return null;
        }
        FetchParams param = FetchParams.class.cast(input);
        final ConfigRequest transport = param.transport;

        // transport is dereferenced without a check, so FetchParams reaching this state must carry
        // a request.
        transport.run();
        ConfigError error = transport.getError();

        if (error == null) {
            context.transitionTo(HandlingFetchResult.class, param);
        } else {
            AppLogger.warn("YCONFIG", "fetch error:" + error.toString());
            if (YConfigManager.getCacheStore() != null) {
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put(CacheStore.ERROR_KEY, error.toString());
                // startTime is set only in Starting, so the elapsed time includes earlier retries
                // of the same run.
                YConfigManager.getCacheStore().logEvent(error.getErrorCode(), System.currentTimeMillis() - param.startTime, extraData);
            }

            if (ConfigJsonStore.hasCallback(param)) {
                FetchCallback callback = param.callback;
                if (callback != null) {
                    callback.onError(error);
                }
            }
            context.transitionTo(WaitingNextRetry.class, param);
        }
        return null;
    }

    @Override
    public String toString() {
        return "FETCHING";
    }
}
