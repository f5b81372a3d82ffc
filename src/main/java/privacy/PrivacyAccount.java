package privacy;

import java.util.Map;

/**
 * The account that privacy links and consent records are fetched for: its guid, its brand and the
 * headers that authenticate it.
 */
public interface PrivacyAccount {
    String getGuid();

    Map<String, String> getAuthenticationHeaders();

    default String getBrand() {
        return null;
    }

    /** The headers at hand now, without waiting for a refresh. */
    default Map<String, String> getHeaders() {
        return getAuthenticationHeaders();
    }

    /** Hands the headers to the callback once they are ready. */
    default void fetchHeaders(HeadersCallback callback) {
        callback.onHeaders(getHeaders());
    }

    interface HeadersCallback {
        void onHeaders(Map<String, String> headers);
    }
}
