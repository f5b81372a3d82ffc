/*
 * Keeps the ad-targeting opt-out flags and, on each refresh queued through runAsync, recomputes
 * them, builds an o=/pm= response string, writes it with the flags to the Account3 store and
 * reports it to an optional listener. The constructor only seeds targetingOptOut from the
 * properties; every refresh overwrites it with its own argument.
 */
package ads.cookie;

import ads.api.AOCookieListener;

import java.util.Properties;

/**
 * Actor that applies and stores the AO cookie opt-out settings on its own queue.
 */
public class AOCookieActor extends com.yahoo.actorkit.a_2 {

    private Account3 store;
    protected boolean optOutApplied;
    protected boolean pendingOptOut;
    protected boolean targetingOptOut;

    AOCookieActor(com.yahoo.actorkit.d_2 dispatcher, Account3 store, Properties properties) {
        super("AOCookie Actor", dispatcher);
        this.store = store;
        // A missing property defaults to "0"; only "1" or "true", in any letter case, turn the
        // flag on, and any other text leaves it off.
        String configOptOut = properties.getProperty("ConfigOptionTargetingOptOut", "0");
        if (configOptOut.equalsIgnoreCase("1") ||
                configOptOut.equalsIgnoreCase("true")) {
            this.targetingOptOut = true;
        } else {
            this.targetingOptOut = false;
        }
    }

    static Account3 getStore(AOCookieActor AOCookieActor) {
        return AOCookieActor.store;
    }

    protected void refreshCookie(AOCookieListener listener, boolean force, boolean aoTargetingOptOut) {
        runAsync(new Runnable(){
            @Override
            public void run() {
                ConfigResult.debug("BCookieProvider", "AOCookie force refresh is triggered");
                targetingOptOut = aoTargetingOptOut;
                // Opt-out applies if either input asks for it: force=false with
                // aoTargetingOptOut=true gives "o=1&pm=1", and only both false gives "o=0&pm=1".
                pendingOptOut = force || targetingOptOut;
                optOutApplied = pendingOptOut;
                String responseStr = optOutApplied ? "o=1&pm=1" : "o=0&pm=1";

                store.storeAOCookie(
                        responseStr,
                        String.valueOf(force),
                        String.valueOf(targetingOptOut),
                        String.valueOf(optOutApplied));

                if (listener != null)
                    listener.onCompleted(0, responseStr, "", optOutApplied, targetingOptOut);
            }
        });
    }
}
