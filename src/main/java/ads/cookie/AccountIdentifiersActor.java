/*
 * Wraps reads and writes of account identifiers in tasks queued with runAsync. A refresh asks the
 * Account3 store to load the guid, its error text and the secret, then queues a second task that
 * hands those values to the listener. The two setters store a guid together with one of two
 * secondary ids and report a status code to an optional listener. They refuse a non-empty guid
 * whose secondary id is empty.
 */
package ads.cookie;

import ads.api.AccountIdentifiersCallback;
import ads.api.AccountIdentifiersListener;
import ads.api.GuidSetListener;
import ads.util.BCookieUtils;

import android.content.Context;

/**
 * Actor that reads and stores the account identifiers on its own queue.
 */
public class AccountIdentifiersActor extends com.yahoo.actorkit.a_2 {

    private Account3 store;
    private Context context;

    AccountIdentifiersActor(com.yahoo.actorkit.d_2 dispatcher, Account3 store, Context mContext) {
        super("Account Identifiers Actor", dispatcher);
        this.store = store;
        this.context = mContext;
    }

    static Account3 getStore(AccountIdentifiersActor AccountIdentifiersActor) {
        return AccountIdentifiersActor.store;
    }

    protected void refreshIdentifiers(AccountIdentifiersListener listener) {
        // Inside the anonymous callback classes this names the callback, so the actor is captured
        // here to queue the delivery task back on it.
        final AccountIdentifiersActor self = this;
        runAsync(new Runnable(){
            public void run() {
                ConfigResult.debug("BCookieProvider", "Account Identifiers force refresh is triggered");
                store.readAccountIdentifiers(new AccountIdentifiersCallback() {
                    public void onLoaded(final int status, final String guid, final String guidError, final String eSecret) {
                        // Delivery to the listener is queued on the actor again rather than run
                        // inside the store's callback.
                        self.runAsync(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    // Reports the status onLoaded received.
                                    listener.onCompleted(status, guid, guidError, eSecret);
                                }
                            }
                        });
                    }
                });
            }
        }
        );
    }

    public void setGuidWithElsid(String guid, String elsid, GuidSetListener listener) {
        runAsync(new Runnable(){
            public void run() {
                // Only a non-empty guid paired with an empty elsid is refused, with status 3 and
                // no store write; every other pair, including two empty values, is stored with an
                // empty esid and reported with status 0.
                if (BCookieUtils.isEmpty(elsid) && !BCookieUtils.isEmpty(guid)) {
                    ConfigResult.debug("BCookieProvider", "Can not set guid with elsid");
                    if (listener != null) {
                        listener.onCompleted(3, guid, "", elsid);
                    }
                } else {
                    store.storeGuid(guid, "", elsid);
                    if (listener != null) {
                        listener.onCompleted(0, guid, "", elsid);
                    }
                }
            }
        });   
    }

    public void setGuidWithEsid(String guid, String esid, GuidSetListener listener) {
        runAsync(new Runnable(){
            public void run() {
                // Same rule as the elsid setter, but a refusal reports status 4, and an accepted
                // pair is stored with the esid and an empty elsid.
                if (BCookieUtils.isEmpty(esid) && !BCookieUtils.isEmpty(guid)) {
                    ConfigResult.debug("BCookieProvider", "Can not set guid with esid");
                    if (listener != null) {
                        listener.onCompleted(4, guid, esid, "");
                    }

                } else {
                    store.storeGuid(guid, esid, "");
                    if (listener != null) {
                        listener.onCompleted(0, guid, esid, "");
                    }
                }
            }
        });   
    }
    

}
