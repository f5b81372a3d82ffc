/*
 * Copies one store read into the shared StoredCookieValues of its fetch listener, as a queued task
 * so that the write happens on the actor before BCookieCompletionTask reads it.
 */
package ads.cookie;

import ads.api.StoredCookieValues;

class BCookieStoreTask implements Runnable {
    final BCookieFetchListener listener;
    final String advertiserId, adId;
    final String generatedId, idType;
    final int mdcid;
    final String amazonAdvertiserId;

    BCookieStoreTask(BCookieFetchListener listener, String advertiserId, String adId, String generatedId, String idType, int mdcid,
                String amazonAdvertiserId) {
        this.listener = listener;
        this.advertiserId = advertiserId;
        this.adId = adId;
        this.generatedId = generatedId;
        this.idType = idType;
        this.mdcid = mdcid;
        this.amazonAdvertiserId = amazonAdvertiserId;
    }

    @Override
    public void run() {
        StoredCookieValues sdkValues = listener.sdkValues;
        sdkValues.storedAdvertiserId = advertiserId;
        // The store's adId becomes the stored cookie and its mdcid the source; both advertiser ids
        // are kept for the match test in fetchBCookie.
        sdkValues.storedCookie = adId;
        sdkValues.generatedId = generatedId;
        sdkValues.idType = idType;
        sdkValues.source = mdcid;
        sdkValues.storedAmazonAdvertiserId = amazonAdvertiserId;
    }
}
