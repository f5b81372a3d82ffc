/*
 * Builds a 13-character B cookie from the advertising id, the Amazon advertising id or a hashed
 * device-generated id, keeps the last persisted value and its identifiers in fields, and writes
 * changes to the Account3 store. Public entry points queue their work with runAsync. forceRefresh
 * sets the opt-out flag and reads the stored values; the read's callback queues BCookieStoreTask
 * and then BCookieCompletionTask, which fills missing identifiers and runs the post-processing
 * that picks and persists a cookie. checkCookieValidity accepts an incoming HttpCookie only when
 * it is well formed and not older than the held value.
 */
package ads.cookie;

import ads.api.BCookieAlphabet;
import ads.api.BCookieListener;
import ads.api.CookieValidationListener;
import ads.api.StoredCookieValues;
import ads.provider.ConfigDatabase;
import ads.util.BCookieUtils;

import android.content.Context;
import android.provider.Settings;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Actor that derives, validates and stores the B cookie on its own queue.
 */
public class BCookieActor extends com.yahoo.actorkit.a_2 {

    /**
     * Holds the value passed to updateIdentifiers as its first argument, which is the cookie
     * value, and is what listeners receive; starting empty makes the first non-empty persist reach
     * the store.
     */
    private String advertiserId = "";
    /**
     * Set from updateIdentifiers' second argument, the caller's advertising id.
     */
    private String amazonAdvertiserId = "";
    /**
     * Set from updateIdentifiers' third argument: fetchBCookie passes the Amazon advertising id
     * there, while checkCookieValidity passes this field back unchanged.
     */
    private String idSource = "";
    /**
     * Device Android id; null until BCookieCompletionTask fills it, and that null is one of the
     * two conditions that trigger the fill.
     */
    private String cookieValue = null;
    /**
     * Hash of the Android id or of a random UUID, or the generated id read back from the store;
     * encodeBCookie falls back to it when neither advertising id is usable.
     */
    private String generatedId = null;
    private String idType = "";
    private String extraId = "";
    /**
     * Numeric origin of the current id as assigned here: 2 Android id, 3 random UUID, 4
     * advertising id, 6 Amazon advertising id, otherwise the value read from the store.
     */
    private int source;
    /**
     * Set by forceRefresh; while true, checkCookieValidity rejects every cookie with status 4
     * without inspecting it.
     */
    private boolean optedOut = false;
    private Account3 store;
    private final Context context;
    /**
     * Hash of the Android id stored in cookieValue, or empty when that id is empty.
     */
    private String guid = null;

   
    BCookieActor(com.yahoo.actorkit.d_2 dispatcher, Account3 store, Context context) {
        super("BCookie Actor", dispatcher);
        this.store = store;
        this.context = context;
    }

    /**
     * Gets whether both values share the same 13-character prefix and the first
     * one's b= value is at least the second one's and at least 4.
     *
     * @param value Cookie value to be compared
     * @param otherValue Stored cookie value to compare with
     * @return boolean True if value passes the check against otherValue, False otherwise
     */
    private boolean isNewerBCookie(String value, String otherValue) {
        if (!hasMinimumLength(value)
                || !hasMinimumLength(otherValue)
                || !value.substring(0, 13).equals(otherValue.substring(0, 13))) {
            return false;
        }
        try {
            // parseBValue yields "0" when no b= segment exists, which fails the at-least-4 test;
            // with equal prefixes, b=5 against b=4 returns true and b=3 against b=2 returns false.
            int currentVersionInt = Integer.parseInt(parseBValue(value));
            int otherVersionInt = Integer.parseInt(parseBValue(otherValue));
            if (currentVersionInt >= otherVersionInt && currentVersionInt >= 4) {
                return true;
            }
        } catch (NumberFormatException e) {

        }
        // Also reached for a non-numeric or out-of-int-range b= value.
        return false;
    }

    /**
     * Forwards its arguments in the same order to updateIdentifiers, so the first is the new
     * cookie value and the seventh is the held Android id; the two methods name these positions
     * differently.
     */
    static void persistCookie(BCookieActor BCookieActor, final String cookieValue,
            final String advertiserId, final String idSource, final String generatedId,
            final String thisIdType, final int source, final String thisCookieValue,
            final String thisGuid) {
        BCookieActor.updateIdentifiers(cookieValue, advertiserId, idSource, generatedId,
                thisIdType, source, thisCookieValue, thisGuid);
    }

    /**
     * forceRefresh calls this from inside its queued task, so fetchBCookie runs on the actor.
     */
    static void runRefresh(final BCookieActor BCookieActor, final String advertiserId,
            final String amazonAdvertiserId, final BCookieListener listener, final boolean force) {
        BCookieActor.fetchBCookie(advertiserId, amazonAdvertiserId, listener, force);
    }

    /**
     * Regenerates generatedId, source and idType from the device; fetchBCookie and
     * BCookieCompletionTask call it.
     */
    static void reloadIdentifiers(BCookieActor BCookieActor) {
        BCookieActor.loadIdentifiers();
    }

    /**
     * Turns a hex string of at least 16 characters into 13 alphabet characters: the first 8 hex
     * digits become 33 bits and the next 8 become 32. The 65 bits are read as 13 five-bit indexes
     * into BCookieAlphabet.CHARACTERS, so every index is 0 to 31.
     */
    private String encodeBCookie(String adId) {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder binData = new StringBuilder();

        if (BCookieUtils.isEmpty(adId)) {
            return "";
        }

        // Non-hex digits raise NumberFormatException and give an empty result, which fetchBCookie
        // treats as a failure.
        try {
            // Eight hex digits hold at most 32 bits, so padding to 33 always leaves the first bit
            // zero and the first character's index at most 15; "00000001" as the high part becomes
            // 32 zeros followed by 1.
            String high = padBinary(Long.toBinaryString(Long.parseLong(adId.substring(0, 8), 16))
                    .toString(), 33);
            String low = padBinary(Long.toBinaryString(Long.parseLong(adId.substring(8, 16), 16))
                    .toString(), 32);

            binData.append(high).append(low);

            // 13 groups of 5 bits, each mapped to one character
            int i = 1;
            while (i < 14) {
                // Group i covers bits (i-1)*5 up to i*5: i=1 reads bits 0-4 and i=13 reads bits
                // 60-64, the last of the 65.
                final int bitIdx = (i - 1) * 5;
                final int bitIdxNext = i * 5;
                final String bitStr = binData.substring(bitIdx, bitIdxNext);

                int idx = Integer.parseInt(bitStr, 2);
                stringBuilder.append(BCookieAlphabet.CHARACTERS[idx]);
                i++;
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the text after the first '=' of the first &-separated segment containing "b=", or
     * "0" when the input is empty or has none: "v=2&b=7" gives "7". A bare "b=" segment yields an
     * empty string.
     */
    protected static String parseBValue(String bCookie) {
        if (BCookieUtils.isEmpty(bCookie)) {
            return "0";
        }

        // The -1 limit keeps trailing empty pieces, so "b=" still splits into two parts and
        // matches the length check below.
        String[] splitQueryString = bCookie.split("&", -1);

        for (int i = 0; i < splitQueryString.length; i++) {
            if (splitQueryString[i].contains("b=")) {
                String[] splitValues = splitQueryString[i].split("=", -1);
                if (splitValues.length >= 2) {
                    return splitValues[1];
                }
            }
        }
        return "0";
    }

    /**
     * Returns empty when the context has no content resolver, and otherwise whatever
     * Settings.Secure holds for ANDROID_ID.
     */
    protected static String getAndroidId(final Context context) {
        if (context.getContentResolver() == null) {
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static boolean hasMinimumLength(final String cookieValue) {
        return !BCookieUtils.isEmpty(cookieValue)
                && cookieValue.length() >= 13;
    }

    /**
     * Requires the 13-character minimum and that every character belongs to the allowed set of
     * word characters, square brackets and URL punctuation.
     */
    protected static boolean matchesCookieCharset(String cookieValue) {
        if (!hasMinimumLength(cookieValue)) {
            return false;
        }

        if (!cookieValue.matches("[\\[\\]\\w-._~:/?#@!$&'()*+,;=]*")) {
            return false;
        }

        return true;
    }

    /**
     * Prefers the device Android id with source 2 and falls back to a fresh random UUID with
     * source 3 when that id is empty. The chosen id is hashed and returned as [hash, source as
     * text, id type name] for loadIdentifiers to unpack by position. Without an Android id, each
     * call produces a new UUID and so a new hash.
     */
    private ArrayList<String> getIdentifierSource(Context context) {
        String idType;
        String id;
        int source;
        ArrayList<String> result = new ArrayList<String>();

        id = BCookieActor.getAndroidId(context);
        if (!BCookieUtils.isEmpty(id)) {
            idType = ConfigDatabase.IdType.ANDROID_ID.toString();
            source = 2;
        } else {
            id = UUID.randomUUID().toString();
            idType = ConfigDatabase.IdType.UUID.toString();
            source = 3;
        }

        String androidID = BCookieUtils.hash(id);
        result.add(androidID);
        result.add(Integer.toString(source));
        result.add(idType);
        return result;
    }

    /**
     * Left-pads with zeros to N characters and returns longer input as is: "101" with N=5 gives
     * "00101", and an empty input gives N zeros.
     */
    private static String padBinary(String input, int N) {
        StringBuilder builder = new StringBuilder();
        if (BCookieUtils.isEmpty(input)) {
            for (int i = 0; i < N; i++) {
                builder.append("0");
            }
            return builder.toString();
        } else if (input.length() >= N) {
            return input;
        }

        int diff = N - input.length();
        for (int i = 0; i < diff; i++) {
            builder.append("0");
        }
        builder.append(input);

        return builder.toString();
    }

    protected void forceRefresh(final BCookieListener listener, final String advertiserId,
            final String amazonAdvertiserId, final boolean value) {
        runAsync(new Runnable() {
             @Override
                public void run() {
                    ConfigResult.debug("BCookieProvider", "BCookie force refresh is triggered");
                    // The same flag both sets optedOut and travels through runRefresh into
                    // fetchBCookie, whose StoredCookieValues carries it on to
                    // BCookieCompletionTask.
                    setOptedOut(BCookieActor.this, value);
                    runRefresh(
                            BCookieActor.this,
                            advertiserId,
                            amazonAdvertiserId,
                            listener,
                            value);
                }
            });
    }

    protected void checkCookieValidity(final HttpCookie cookie,
            final CookieValidationListener listener, final String advertiserId) {
        runAsync(new Runnable(){
             @Override
                public void run() {
                    // An opted-out actor rejects with status 4 before looking at the cookie.
                    if (isOptedOut(BCookieActor.this)) {
                        if (listener != null)
                            listener.onCompleted(4,
                                            getAdvertiserId(BCookieActor.this));
                        return;
                    }
                    boolean result = false;
                  
                    boolean cookieValid = false;
                    // A cookie is accepted only if it is non-null, well formed and usable, and
                    // isNewerBCookie finds it not older than the held cookie. It is then persisted
                    // with the caller's advertiserId and the held identifiers.
                    if (BCookieActor.this.hasValidCookie(BCookieActor.this, cookie)) {
                        cookieValid = true;
                        String value = cookie.getValue();
                        if (isNewerCookieValue(BCookieActor.this, value, getAdvertiserId(BCookieActor.this))) {
                            result = true;
                            BCookieActor.this.persistCookie(
                                    BCookieActor.this,
                                    value,
                                    advertiserId,
                                    getIdSource(BCookieActor.this),
                                    getGeneratedId(BCookieActor.this),
                                    getIdType(BCookieActor.this),
                                    getSource(BCookieActor.this),
                                    getCookieValue(BCookieActor.this),
                                    getGuid(BCookieActor.this));
                        }
                    } else if (cookie != null) {
                        cookie.getValue();
                    }

                    if (listener != null) {
                       
                        // Status 0 follows a persist, 5 a valid cookie that lost the newer check,
                        // and 4 a null or invalid cookie; every branch reports the advertiserId
                        // field, which after a persist already holds the new value.
                        if (result) {
                            listener.onCompleted(0,
                                    getAdvertiserId(BCookieActor.this));

                        } else if (cookieValid) {
                            listener.onCompleted(5,
                                    getAdvertiserId(BCookieActor.this));

                        } else {
                            listener.onCompleted(4,
                                    getAdvertiserId(BCookieActor.this));
                        }
                    }
                }
            });
    }

    /**
     * Writes to the store only when the first argument differs from the held value, so repeating
     * the same cookie costs no store write. The held value and the second and third arguments are
     * updated together before the write.
     */
    private void updateIdentifiers(final String thisCookieValue, final String advertiserId,
            final String idSource, final String generatedId,
            final String thisIdType, final int source, final String cookieValue,
            final String thisGuid) {
        if (!this.advertiserId.equals(thisCookieValue)) {
            this.advertiserId = thisCookieValue;
            this.amazonAdvertiserId = advertiserId;
            this.idSource = idSource;
            store.storeBCookie(thisCookieValue,
                    advertiserId, idSource, generatedId, thisIdType, source, cookieValue, thisGuid);
        }
    }

    /**
     * The last parameter only seeds StoredCookieValues.optedOut. Both id parameters must be
     * non-null, because equals is called on them before their emptiness is checked.
     */
    private void fetchBCookie(final String advertiserId, final String amazonAdvertiserId,
            final BCookieListener listener, final boolean optedOut) {
        // Shared with the fetch listener's tasks: BCookieStoreTask fills it with the stored values
        // before postProcessRunnable reads it.
        final StoredCookieValues sdkValues = new StoredCookieValues();
        sdkValues.optedOut = optedOut;

        final BCookieActor self = this;
        final Runnable postProcessRunnable = new Runnable() {
                public void run() {
                    // A given id that is empty counts as a match, so an empty advertising id with
                    // a matching Amazon id keeps the stored cookie.
                    if (!BCookieUtils.isEmpty(sdkValues.storedCookie)
                            && (advertiserId.equals(sdkValues.storedAdvertiserId)
                            || BCookieUtils.isEmpty(advertiserId))
                            && (amazonAdvertiserId.equals(sdkValues.storedAmazonAdvertiserId)
                            || BCookieUtils.isEmpty(amazonAdvertiserId))) {
                        // The stored cookie still matches the given advertiser ids
                        persistCookie(
                                self,
                                sdkValues.storedCookie,
                                advertiserId,
                                amazonAdvertiserId,
                                getGeneratedId(self),
                                getIdType(self),
                                getSource(self),
                                getCookieValue(self),
                                getGuid(self));
                    } else {
                        String cookieValue;

                        // Otherwise the cookie comes from the first usable id in this order:
                        // advertising id (source 4), Amazon advertising id (source 6), then the
                        // generated id. The two advertising ids are hashed before encoding.
                        if (!BCookieUtils.isEmpty(advertiserId) && !BCookieUtils.isInvalidId(advertiserId)) {
                            cookieValue = encodeBCookie(BCookieUtils.hash(advertiserId));
                            setSource(self, 4);
                            setIdType(self, ConfigDatabase.IdType.ADVERTISER_ID.toString());

                        } else if (!BCookieUtils.isEmpty(amazonAdvertiserId)
                                && !BCookieUtils.isInvalidId(amazonAdvertiserId)) {
                            cookieValue = encodeBCookie(BCookieUtils.hash(amazonAdvertiserId));
                            setSource(self, 6);
                            setIdType(self, ConfigDatabase.IdType.AMAZON_ADVERTISER_ID.toString());

                        } else {
                            // Identifiers are reloaded only when idType is neither ANDROID_ID nor
                            // UUID, for example after an earlier run set it to ADVERTISER_ID, so
                            // the generated id encoded next carries a device-derived type and
                            // source.
                            if (!getIdType(self).equals(ConfigDatabase.IdType.ANDROID_ID.toString())
                                    && !getIdType(self).equals(ConfigDatabase.IdType.UUID.toString())) {
                                BCookieActor.reloadIdentifiers(self);
                            }
                            cookieValue = encodeBCookie(getGeneratedId(self));
                        }

                        // An empty encoding, from empty or non-hex input, is logged and nothing is
                        // persisted.
                        if (!BCookieUtils.isEmpty(cookieValue)) {
                            persistCookie(
                                    self,
                                    cookieValue,
                                    advertiserId,
                                    amazonAdvertiserId,
                                    getGeneratedId(self),
                                    getIdType(self),
                                    getSource(self),
                                    getCookieValue(self),
                                    getGuid(self));
                        } else {
                            ConfigResult.error("BCookieProvider",
                                    "SEVERE ERROR : FAILED TO GENERATE BCOOKIE");
                        }
                    }
                }
            };

        // The store answers through BCookieFetchListener, which queues the store task and the
        // completion task on this actor. The cookie is chosen only when the completion task runs
        // postProcessRunnable.
        store.readBCookieValues(new BCookieFetchListener(this, self, sdkValues, postProcessRunnable, listener));
    }

    /**
     * Unpacks getIdentifierSource by position; the source falls back to 5 if its text fails to
     * parse.
     */
    private void loadIdentifiers() {
        ArrayList<String> idArray = getIdentifierSource(context);
        generatedId = idArray.get(0);
        try {
            source = Integer.parseInt(idArray.get(1));
        } catch (NumberFormatException e) {
            source = 5;
            ConfigResult.error("BCookieProvider",
                    "CAN NOT PARSE BCOOKIE SOURCE VALUE : " + e.toString());
        }
        idType = idArray.get(2);
    }

    /**
     * Rejects a null cookie, a value that fails matchesCookieCharset (including one under 13
     * characters), and a cookie that BCookieUtils.isUsableCookie refuses.
     */
    private boolean isValidCookie(final HttpCookie cookie) {
        if (cookie == null
                || !matchesCookieCharset(cookie.getValue())
                || !BCookieUtils.isUsableCookie(cookie)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The static getters and setters below give the task classes in this package access to the
     * private fields.
     */
    static String getIdSource(BCookieActor BCookieActor) {
        return BCookieActor.idSource;
    }

    static String getCookieValue(BCookieActor BCookieActor) {
        return BCookieActor.cookieValue;
    }

    static String getAdvertiserId(BCookieActor BCookieActor) {
        return BCookieActor.advertiserId;
    }

    static int getSource(BCookieActor BCookieActor) {
        return BCookieActor.source;
    }

    static Context getContext(BCookieActor BCookieActor) {
        return BCookieActor.context;
    }

    static String getGeneratedId(BCookieActor BCookieActor) {
        return BCookieActor.generatedId;
    }

    static String getIdType(BCookieActor BCookieActor) {
        return BCookieActor.idType;
    }

    static boolean isOptedOut(BCookieActor BCookieActor) {
        return BCookieActor.optedOut;
    }

    static String getGuid(BCookieActor BCookieActor) {
        return BCookieActor.guid;
    }

    static String getExtraId(BCookieActor BCookieActor) {
        return BCookieActor.extraId;
    }

    static boolean hasValidCookie(BCookieActor BCookieActor, HttpCookie cookie) {
        return BCookieActor.isValidCookie(cookie);
    }

    static void setCookieValue(BCookieActor BCookieActor, String cookieValue) {
        BCookieActor.cookieValue = cookieValue;
    }

    static void setSource(BCookieActor BCookieActor, int source) {
        BCookieActor.source = source;
    }

    static void setGeneratedId(BCookieActor BCookieActor, String generatedId) {
        BCookieActor.generatedId = generatedId;
    }

    static void setIdType(BCookieActor BCookieActor, String idType) {
        BCookieActor.idType = idType;
    }

    static void setOptedOut(BCookieActor BCookieActor, boolean optedOut) {
        BCookieActor.optedOut = optedOut;
    }

    static void setGuid(BCookieActor BCookieActor, String guid) {
        BCookieActor.guid = guid;
    }

    /**
     * Argument order matters: value is the candidate and otherValue the held cookie it must not be
     * older than.
     */
    static boolean isNewerCookieValue(BCookieActor BCookieActor,
            String value, String otherValue) {
        return BCookieActor.isNewerBCookie(value, otherValue);
    }

    static String encodeValue(BCookieActor BCookieActor, String value) {
        return BCookieActor.encodeBCookie(value);
    }
    
    
}
