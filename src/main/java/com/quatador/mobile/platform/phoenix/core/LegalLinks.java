/*
 * Holds terms-of-service and privacy URLs read from a JSON response. parse requires a "response"
 * object containing a "links" object and throws JSONException otherwise. A missing "utos" or
 * "privacy" field becomes an empty string, because optString defaults to "".
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value class to describe ToS and Privacy policy links.
 */
@SuppressWarnings("CanBeFinal")
class LegalLinks {
    private String utosUrl;
    private String privacyUrl;

    static LegalLinks parse(final String responseString) throws JSONException {
        final JSONObject response = new JSONObject(responseString);
        JSONObject links = response.getJSONObject("response").getJSONObject("links");
        LegalLinks legalLinks = new LegalLinks();
        legalLinks.utosUrl = links.optString("utos");
        legalLinks.privacyUrl = links.optString("privacy");
        return legalLinks;
    }

    String getPrivacyUrl() {
        return privacyUrl;
    }

    String getUtosUrl() {
        return utosUrl;
    }
}
