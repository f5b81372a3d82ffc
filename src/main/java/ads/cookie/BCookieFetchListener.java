/*
 * Receives the stored B cookie values from the store and turns them into two tasks queued on
 * actor2: first BCookieStoreTask, then BCookieCompletionTask. Both tasks reach sdkValues,
 * postProcessRunnable, the listener and actor through this object's fields. fetchBCookie passes
 * the same actor as both actor and actor2.
 */
package ads.cookie;

import ads.api.BCookieListener;
import ads.api.StoredCookieValues;
import ads.api.StoredValuesCallback;

 class BCookieFetchListener implements StoredValuesCallback {
    final BCookieActor actor, actor2;
    final StoredCookieValues sdkValues;
    final Runnable postProcessRunnable;
    final BCookieListener listener;

    BCookieFetchListener(BCookieActor actor, BCookieActor actor2, StoredCookieValues sdkValues, Runnable postProcessRunnable, BCookieListener listener) {
        this.actor = actor;
        this.actor2 = actor2;
        this.sdkValues = sdkValues;
        this.postProcessRunnable = postProcessRunnable;
        this.listener = listener;
    }

    @Override
    public void onLoaded(final int status, final String adId, final int mdcid,
                     final String generatedId, final String idType,
                     final String advertiserId, final String amazonAdvertiserId) {
        // Queued before the completion task, which reads the values this one stores.
        actor2.runAsync(
                new BCookieStoreTask(this, advertiserId, adId, generatedId, idType, mdcid, amazonAdvertiserId));

        actor2.runAsync(
                new BCookieCompletionTask(this));
    }

}
