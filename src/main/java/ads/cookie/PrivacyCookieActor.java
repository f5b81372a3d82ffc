/*
 * Builds the OOC privacy cookies on the actor. buildPrivacyString encodes the ConsentManager
 * consent map as a string. buildCookieList turns that string into one general cookie plus one
 * domain cookie for each opt-out domain. forceRefresh first reloads the opt-out domains from
 * domainsSource, hopping back onto the actor before storing them, then rebuilds the string and
 * reports both. fetchPrivacyCookies rebuilds only the string and reuses the stored domains.
 * privacyString and optOutDomains are written only inside runAsync runnables.
 */
package ads.cookie;

import api.ApiConfig;
import api.CookieConfig;
import api.DomainSetCallback;

import android.content.Context;

import privacy.ConsentManager;

import util.CookieUtil;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PrivacyCookieActor extends com.yahoo.actorkit.a_2 {
    private Context context;

    /**
     * Replaced on every refresh. buildPrivacyString returns either "0" or a twelve-character
     * string, so after the first refresh it holds one of those.
     */
    private String privacyString = "";

    /**
     * Empty until a forceRefresh completes, so an earlier fetchPrivacyCookies produces no domain
     * cookies.
     */
    private HashSet<String> optOutDomains = new HashSet<String>();

    private Account3 domainsSource;

    PrivacyCookieActor(com.yahoo.actorkit.d_2 actorFactory, Context context,
                       Account3 optOutDomainsSource) {
        super("Privacy Cookie Actor", actorFactory);

        this.context = context;
        this.domainsSource = optOutDomainsSource;
    }

    protected static List<HttpCookie> buildCookieList(String privacyString,
                                                      HashSet<String> optOutDomains) {
        // An empty string gives null rather than an empty list.
        if (CookieUtil.isEmpty(privacyString)) {
            return null;
        }
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        HttpCookie generalDomainCookie = CookieUtil.createCookie("OOC", privacyString,
                                                                 CookieConfig.DEFAULT_SETTING);
        cookies.add(generalDomainCookie);

        if (optOutDomains != null) {
            for (String site : optOutDomains) {
                // The domain equal to this literal, ignoring case, gets no separate domain cookie.
                // Example: three domains, one of them .SERVICE.EXAMPLE, give three cookies in
                // total: the general one plus two domain cookies.
                if (".service.example".equalsIgnoreCase(site)) {
                    continue;
                }

                HttpCookie aHttpCookie = CookieUtil.createDomainCookie("OOC", privacyString, site,
                                                                       CookieConfig.DEFAULT_SETTING);
                cookies.add(aHttpCookie);
            }
        }
        return cookies;
    }

    protected static String buildPrivacyString(Map<String, String> consent) {

        String result = "0";
        // A null or empty map gives "0". Otherwise the result is a leading '1' followed by one
        // character per key in this fixed order, twelve characters in all. For example,
        // isGDPRJurisdiction=true sets the second character to '1'.
        if (null == consent || 0 == consent.size()) {
            return result;
        }

        char cookieCode[] =
                new char[]{'1',
                           mapConsentValue("isGDPRJurisdiction", consent),
                           mapConsentValue("nonEuConsent", consent),
                           mapConsentValue("coreEuConsent", consent),
                           mapConsentValue("oathAsThirdParty", consent),
                           mapConsentValue("analysisOfCommunications",
                                           consent),
                           mapConsentValue("preciseGeolocation", consent),
                           mapConsentValue("crossDeviceMapping", consent),
                           mapConsentValue("accountMatching", consent),
                           mapConsentValue("searchHistory", consent),
                           mapConsentValue("firstPartyAds", consent),
                           mapConsentValue("contentPersonalization", consent)};

        return new String(cookieCode);
    }

    private static char mapConsentValue(String key, Map<String, String> value) {
        // "1" = optedIn or true
        // "0" = optedOut, false or any other value
        // "N" = no value

        String cVal = value.get(key);
        // Each return boxes a Character that is then unboxed to the char return type. The checks
        // use equalsIgnoreCase, so TRUE and OPTEDIN also map to '1'.
        if (CookieUtil.isEmpty(cVal)) {
            return new Character('N');
        }
        else if (cVal.equalsIgnoreCase("optedIn")) {
            return new Character('1');
        } else if (cVal.equalsIgnoreCase("optedOut")) {
            return new Character('0');
        } else if (cVal.equalsIgnoreCase("true")) {
            return new Character('1');
        } else if (cVal.equalsIgnoreCase("false")) {
            return new Character('0');
        } else {
            return new Character('0');
        }
    }

    /**
     * Reloads the opt-out domains and the consent values, then reports the privacy cookies.
     */
    protected void forceRefresh(final ApiConfig callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {

                Logger.debug("BCookieProvider", "Privacy Cookie force refresh is triggered");
                // The refresh continues only when domainsSource calls onDomainsReady; the status
                // it passes is ignored.
                domainsSource.fetchOptOutDomains(new DomainSetCallback() {

                    @Override
                    public void onDomainsReady(int status, HashSet<String> domainSet) {
                        // Hops back onto the actor so that optOutDomains and privacyString are
                        // written from the actor's runnable, not from the callback's thread.
                        runAsync(new Runnable() {

                            @Override
                            public void run() {
                                // optout domain list
                                Logger.debug("BCookieProvider", "Privacy Cookie force refresh got triggered");
                                // Copies the delivered set, so later changes the source makes to
                                // domainSet do not alter the stored domains.
                                optOutDomains = new HashSet<String>(domainSet);
                                // privacy values
                                Map<String, String> consent =
                                        ConsentManager.getInstance(
                                                context).getConsentMap();

                                privacyString = buildPrivacyString(consent);

                                // Status 0 is always reported, and the list is built from the
                                // freshly stored string and domains.
                                if (callback != null) {
                                    callback.onPrivacyCookies(
                                            0,
                                            privacyString,
                                            buildCookieList(privacyString, optOutDomains));

                                }

                            }
                        });
                    }
                });
            }
        });

    }


    /**
     * Rebuilds the privacy string from the current consent values and reports the privacy cookies.
     */
    protected void fetchPrivacyCookies(final ApiConfig callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {

                Map<String, String> consent =
                        ConsentManager.getInstance(context).getConsentMap();

                // Consent is re-read on every call, but the opt-out domains are the ones left by
                // the last forceRefresh.
                privacyString = buildPrivacyString(consent);

                if (callback != null) {
                    callback.onPrivacyCookies(0,
                                      privacyString,
                                      buildCookieList(privacyString, optOutDomains));
                }


            }
        });

    }
}
