/*
 * Finishes one B cookie fetch on the actor, after BCookieStoreTask has filled the shared
 * StoredCookieValues. It fills the device identifiers on first use, runs the actor's
 * post-processing, then reports to the caller's listener.
 */
package ads.cookie;

import ads.util.BCookieUtils;

class BCookieCompletionTask implements Runnable {
    final BCookieFetchListener listener;

    BCookieCompletionTask(BCookieFetchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Either field still being null marks a first fetch: the Android id and its hash are set,
        // and the generated id, source and type come from the store, or are regenerated when the
        // stored id or type is empty.
        if (BCookieActor.getCookieValue(listener.actor) == null
                || BCookieActor.getGeneratedId(listener.actor) == null) {
            BCookieActor.setCookieValue(listener.actor, BCookieActor.getAndroidId(BCookieActor.getContext(listener.actor)));
            BCookieActor.setGuid(listener.actor, BCookieUtils.isEmpty(BCookieActor.getCookieValue(listener.actor)) ?
                            "" : BCookieUtils.hash(BCookieActor.getCookieValue(listener.actor)));
            final String generatedId = listener.sdkValues.generatedId;
            final String generatedIdType = listener.sdkValues.idType;
            final int source = listener.sdkValues.source;

            if (BCookieUtils.isEmpty(generatedId) || BCookieUtils.isEmpty(generatedIdType)) {
                BCookieActor.reloadIdentifiers(listener.actor);
            } else {
                BCookieActor.setGeneratedId(listener.actor, generatedId);
                BCookieActor.setSource(listener.actor, source);
                BCookieActor.setIdType(listener.actor, generatedIdType);
            }
        }
        // Must follow the block above, since the cookie it may encode comes from the generated id.
        listener.postProcessRunnable.run();

        if (listener.listener != null) {
            // When opted out, the listener gets source 7 and a fixed cookie string instead of the
            // held values; the status is 0 either way.
            final int source = listener.sdkValues.optedOut ? 7 : BCookieActor.getSource(listener.actor);
            final String adId = listener.sdkValues.optedOut ? "7eb1i0f3dl5i6" : BCookieActor.getAdvertiserId(listener.actor);
            listener.listener.onCompleted(0, adId,
                    BCookieActor.getGeneratedId(listener.actor),
                    BCookieActor.getIdType(listener.actor),
                    BCookieActor.getCookieValue(listener.actor),
                    BCookieActor.getExtraId(listener.actor),
                    source);
        }
    }
}
