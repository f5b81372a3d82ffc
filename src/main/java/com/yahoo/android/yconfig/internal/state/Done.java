/*
 * Final state of a fetch run. For FetchParams input, it reports the transport's guid to
 * param.options, or an empty string when there is no transport. Then, if ConfigJsonStore says the
 * params carry a callback, it calls that callback's onStart. Other input is ignored, and null is
 * always returned.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.FetchCallback;
import com.yahoo.android.yconfig.internal.FetchParams;

import storage.ConfigJsonStore;

import statemachine.State;
import statemachine.StateContext;

import app.config.yconfig.ConfigRequest;

public class Done implements State {
    @Override
    public Object handle(final Object input, final StateContext context) {
        if (input instanceof FetchParams) {
            FetchParams param = FetchParams.class.cast(input);
            if (param == null) {
                return null;
            }

            if (param.options != null) {
                ConfigRequest transport = param.transport;
                String guid = transport != null ? transport.getGuid() : "";

                param.options.onCookieProcessed(guid);
            }

            if (ConfigJsonStore.hasCallback(param)) {
                FetchCallback callback = param.callback;
                if (callback != null) {
                    callback.onStart();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DONE";
    }
}
