/*
 * Wraps one Android AccountManager account and keeps its auth state as string user data, read and
 * written only through getUserData and setUserData. Many keys carry the app package as a prefix,
 * set by initKeys, so each app sharing the account keeps its own tokens and flags. Besides plain
 * getters and setters it runs three single-flight network flows: token refresh (refreshToken),
 * identity credential exchange (exchangeIdentityCredentials) and id-token sign-in
 * (refreshCredentials). Each flow queues callers' callbacks in a list and uses an AtomicBoolean so
 * that only the first caller sends the request; the completion callbacks clear the flag, then
 * notify and empty the list. A failure with logout can mark the device session invalid, and after
 * that refresh, exchange, sign-in and SSO calls fail fast with -21 until a success marks it valid
 * again.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.SharedExecutor;
import privacy.ConsentManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class AccountSession implements Account2, AccountInfo {

    /**
     * Package-scoped user-data keys, null until initKeys runs; initKeys must run before any
     * AccountSession is constructed, because the constructor's migration reads and writes several
     * of them.
     */
    static String accessTokenKey;
    static String refreshTokenKey;
    static String appCookiesKey;
    static String credentialsExpiryTimeEpochKey;
    static String credentialsExpiryTimeDurationKey;
    static String v2EnabledKey;
    static String reauthorizeUserKey;
    static String reauthorizeUserMigrateFlagKey;
    static String appProtectedKey;
    static String delightForTypeKeyPrefix;
    static String isAccountLockEnabledKey;
    static String isAppLockEnabledKey;
    static String appLockTimeIntervalKey;
    static String appLockBackgroundTimeKey;
    static String isSecurityParameterBackedupKey;
    static String verifiedEmailsKey;
    static String verifiedPhoneNumbersKey;

    private final Account account;
    private AccountManager accountManager;
    /**
     * Callbacks waiting on the running token refresh; filled by refreshToken and drained by
     * succeedRefresh or failRefresh, each locking the list itself.
     */
    final List<SuccessCallback> refreshCallbacks = new ArrayList<>();
    /**
     * True while a token refresh request is outstanding; getAndSet in refreshToken lets only one
     * caller start it, and succeedRefresh and failRefresh reset it.
     */
    final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    /**
     * The same single-flight flag for identity credential exchange, reset by
     * ExchangeCallback.onSuccess, by failExchange, or by a fast failure on an invalid device
     * session.
     */
    final AtomicBoolean exchangeInProgress = new AtomicBoolean(false);
    /**
     * Single-flight flag for refreshCredentials, paired with pendingCallbacks.
     */
    final AtomicBoolean signInInProgress = new AtomicBoolean(false);
    final List<SuccessCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Callbacks waiting on the running exchange; ExchangeCallback reaches them through
     * getExchangeCallbacks, and each shown use locks the list itself.
     */
    private final List<SuccessCallback> exchangeCallbacks = new ArrayList<>();


    /**
     * 86400 seconds; refreshProfileIfStale uses it as the largest allowed profile age when
     * Shadowfax login is on.
     */
    private static final long TOKEN_REFRESH_INTERVAL_SECONDS =
            TimeUnit.HOURS.toSeconds(24);
    /**
     * The legacy key migration runs on every construction, so a session built over old data reads
     * the package-scoped values straight away.
     */
    AccountSession(AccountManager accountManager, Account account) {
        this.account = account;
        this.accountManager = accountManager;
        migrateLegacyTokens();
    }

    @Override
    public String getAccessToken() {
        return getUserData(AccountSession.accessTokenKey);
    }

    public String getYid() {
        return getUserData("yid");
    }

    void setYid(String yid) {
        setUserData("yid",yid);
    }

    String getYahooCredential() {
        return getCookieHeader();
    }

    String getCredential() {
        return getAccessToken();
    }

    /**
     * Parses the app cookies stored as JSON and joins them into one header string; a missing value
     * reaches the parser as null.
     */
    String getCookieHeader() {
        List<HttpCookie> cookieList = getCookies();
        return AuthUtils.CookieUtils.cookiesToString(cookieList);
    }

    /**
     * Only null counts as missing here; an empty stored token still returns true.
     */
    boolean hasAccessToken() {
        return getAccessToken() != null;
    }

    @Override
    public List<HttpCookie> getCookies() {
        return AuthUtils.CookieUtils.parseCookiesJson(getUserData(appCookiesKey));
    }

    private void migrateReauthorizeUser() {
        // Moves the legacy reauthorize_user value to the package scoped key, only once.
        String migrateFlag = getUserData(reauthorizeUserMigrateFlagKey);
        if (migrateFlag == null) {
            // The flag is written before the move, so the lookup is not repeated on later
            // constructions even when no legacy value exists.
            setUserData(reauthorizeUserMigrateFlagKey, "true");
            if (getUserData("reauthorize_user") != null) {
                setReauthorizeUser(getUserData("reauthorize_user"));
                setUserData("reauthorize_user", null);
            }
        }
    }

    /**
     * Copies the unprefixed access and refresh tokens into the package-scoped keys and deletes the
     * old entries by writing null. Empty or missing legacy values are skipped, so existing scoped
     * tokens are not overwritten with nothing.
     */
    private void migrateLegacyTokens() {
        String accessToken = getUserData("access_token");
        String refreshToken = getUserData("refresh_token");
        if (!TextUtils.isEmpty(accessToken)) {
            setAccessToken(accessToken);
            setUserData("access_token", null);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            setRefreshToken(refreshToken);
            setUserData("refresh_token", null);
        }

        migrateReauthorizeUser();
    }


    /**
     * AccountManager returns null for a key that was never written or was cleared with null, which
     * is why the numeric getters fall back to 0 and the flag getters choose a default.
     */
    private String getUserData(String key) {
        return accountManager.getUserData(account, key);
    }

    /**
     * Example: for package a.b the access token key becomes a.b_access_token and the v2 flag key
     * v2_a.b_enabled. The application context is used, so any context of the same app yields the
     * same keys, and calling it again just rebuilds identical strings.
     */
    static void initKeys(Context context) {
        String package_ = context.getApplicationContext().getPackageName() + "_";
        accessTokenKey = package_ + "access_token";
        refreshTokenKey = package_ + "refresh_token";
        appCookiesKey = package_ + "app_cookies";
        credentialsExpiryTimeEpochKey = package_ + "credentials_expiry_time_epoch";
        credentialsExpiryTimeDurationKey = package_ + "credentials_expiry_time_duration";
        v2EnabledKey = "v2_" + package_ + "enabled";
        reauthorizeUserKey = package_ + "reauthorize_user";
        reauthorizeUserMigrateFlagKey = package_ + "reauthorize_user_migrate_flag";
        appProtectedKey = package_ + "app_protected";
        delightForTypeKeyPrefix = package_ + "enable_delight_for_type_";
        isAccountLockEnabledKey = package_ + "is_account_lock_enabled";
        isAppLockEnabledKey = package_ + "is_app_lock_enabled";
        appLockTimeIntervalKey = package_ + "app_lock_time_interval";
        appLockBackgroundTimeKey = package_ + "app_lock_background_time";
        isSecurityParameterBackedupKey = package_ + "is_security_parameter_backedup";
        verifiedEmailsKey = package_ + "verified_emails";
        verifiedPhoneNumbersKey = package_ + "verified_phone_numbers";
    }

    @Override
    public String getGuid() {
        return getUserData("guid");
    }

    @Override
    public String getIdToken() {
        return getUserData("id_token");
    }

    @Override
    public String getUsername() {
        return getUserData("username");
    }

    @Override
    public String getEmail() {
        return getUserData("email");
    }

    public String getSessionId() {
        return getIdToken();
    }

    public String getAvatarUrl() {
        return getImageUri();
    }

    public String getUserId() {
        return getAccessToken();
    }

    public String getProfileId() {
        return getGuid();
    }

    public String getAccountId() {
        return getGuid();
    }

    public String getIdToken2() {
        return getFirstName();
    }

    public String getImageUri() {
        return getUserData("image_uri");
    }

    @Override
    public String getBrand() {
        return getUserData("brand");
    }

    public String getFirstName() {
        return getUserData("first_name");
    }

    @Override
    public String getDisplayName() {
        return getUserData("full_name");
    }

    public String getNickname() {
        return getUserData("nickname");
    }

    public String getV2Token() {
        return getUserData("v2_t");
    }


    @Override
    public long getTokenExpiry() {
        // Written by setCredentialsExpiry. A missing or non-numeric value makes Long.parseLong
        // throw NumberFormatException, and 0 is returned, which isTokenNearExpiry treats as
        // already expired.
        String expiry = getUserData(AccountSession.credentialsExpiryTimeEpochKey);
        try {
            return Long.parseLong(expiry);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getElsid() {
        return getUserData("elsid");
    }

    public String getEsid() {
        return getUserData("esid");
    }

    @Override
    public String getRefreshToken() {
        return getUserData(AccountSession.refreshTokenKey);
    }

    @Override
    public Map<String, String> getAuthHeadersOrNull() {
        // An empty or missing identity token yields null instead of a header map.
        if (!TextUtils.isEmpty(getIdentityAccessToken())) {
            Map<String, String> authHeaders = new HashMap<>();
            authHeaders.put("Authorization", "Bearer " + getIdentityAccessToken());
            return authHeaders;
        }

        return null;
    }

    boolean isAppProtected() {
        // A missing value parses as false.
        return Boolean.parseBoolean(getUserData(AccountSession.appProtectedKey));
    }

    void setAppProtected(Boolean appProtected) {
        setUserData(AccountSession.appProtectedKey, Boolean.toString(appProtected));
    }

    boolean isV2Enabled() {
        String v2Enabled = getUserData(AccountSession.v2EnabledKey);
        // Missing or empty counts as enabled, so only an explicit false from setAppEnabled
        // disables the account for this app.
        return TextUtils.isEmpty(v2Enabled) || Boolean.parseBoolean(v2Enabled);
    }

    /**
     * Compares milliseconds, since TokenRefreshCallback stores System.currentTimeMillis() as the
     * last refresh time. Example: with a 60000 ms retry interval and a refresh 30000 ms ago, the
     * difference 30000 is below the interval, so refreshToken reports success without calling the
     * server. A never-refreshed account reads 0 and is not throttled.
     */
    private boolean isRefreshThrottled(Context context) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance(context);

        long currentTime = System.currentTimeMillis();
        long refreshTime = getAppTokenLastRefreshTime();
        return (currentTime - refreshTime < remoteConfig.getRetryIntervalMillis());
    }

    /**
     * Each of these fails a callback with -21, the code that the refresh, exchange, sign-in and
     * SSO calls report when the device session is invalid.
     */
    private static void failExchangeCallback(SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void failRefreshCallback(SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void failSsoCallback(SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void failCredentialsCallback(SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void failSsoStartCallback(SuccessCallback callback) {
        callback.onError(-21);
    }


    /**
     * Delight is enable per push type by default -- this will only return false if delight has been explicitly disabled
     * for the given push type.
     */
    boolean isDelightEnabledForType(String pushType) {
        // Only null counts as enabled; an empty stored string parses as false.
        String enabled = getUserData(AccountSession.delightForTypeKeyPrefix + pushType);
        return enabled == null || Boolean.parseBoolean(enabled);
    }


    void setDelightEnabledForType(String pushType, boolean enabled) {
        // The push type is appended to the key prefix, so each type keeps its own stored flag.
        setUserData(AccountSession.delightForTypeKeyPrefix + pushType, String.valueOf(enabled));
    }


    void setAccessToken(String val) {
        setUserData(AccountSession.accessTokenKey, val);
    }

    void setRefreshToken(String val) {
        setUserData(AccountSession.refreshTokenKey, val);
    }

    String getIdentityAccessToken() {
        return getUserData("identity_access_token");
    }

    public String getTcrumb() {
        return getUserData("tcrumb");
    }

    List<HttpCookie> getIdentityCookies() {
        return AuthUtils.CookieUtils.parseCookiesJson(getUserData("identity_cookies"));
    }

    /**
     * The account's enabled flag for this app, which sign-out clears and enableAccount sets.
     */
    boolean hasIdentityCookies() {
        return isV2Enabled();
    }

    /**
     * Milliseconds since the epoch of the last successful token refresh, or 0 when none is stored.
     */
    public long getAppTokenLastRefreshTime() {
        String appTokenLastRefreshTime = getUserData("account_app_token_last_success_refresh_timestamp");
        try {
            return Long.parseLong(appTokenLastRefreshTime);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    boolean isDeviceSessionValid() {
        String valid = getUserData("device_session_valid");
        // Missing or empty means valid, so a new account can refresh; notifyFailure writes false,
        // and successful sign-in, refresh or exchange writes true.
        return TextUtils.isEmpty(valid) || Boolean.parseBoolean(valid);
    }

    String getAccountType() {
        return account.type;
    }

    long getCredentialsExpiryDuration() {
        String duration = getUserData(AccountSession.credentialsExpiryTimeDurationKey);
        try {
            return Long.parseLong(duration);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public int hashCode() {
        // Hash and equality both use only the guid, so two sessions for the same account compare
        // equal; without a guid every session hashes to 0 and the missing guid is logged.
        String userId = getGuid();

        if (userId == null) {
            Telemetry.getInstance().logEvent("phnx_empty_guid", null);
            return 0;
        }

        return userId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        AccountSession that = (AccountSession) o;

        // TextUtils.equals treats two null guids as equal, which matches their shared hash of 0.
        return TextUtils.equals(this.getGuid(), that.getGuid());
    }

    void setReauthorizeUser(String username) {
        setUserData(AccountSession.reauthorizeUserKey, username);
    }

    void setAppEnabled(boolean enabled) {
        setUserData(v2EnabledKey, Boolean.toString(enabled));
    }

    boolean isCredentialsExpired() {
        // Expired when no trap check time is stored, or once the current time in milliseconds
        // passes the time saved by setAccountTraps.
        String checkTimeString = getAccountTrapsCheckTime();
        if (TextUtils.isEmpty(checkTimeString)) {
            return true;
        }

        long checkTime = Long.parseLong(checkTimeString);
        return System.currentTimeMillis() > checkTime;
    }

    String getPendingNotification() {
        return getUserData("account_pending_notif");
    }

    void setPendingNotification(String notif) {
        setUserData("account_pending_notif", notif);
    }

    void clearPendingNotification() {
        setUserData("account_pending_notif", null);
    }

    void setAccountTrapsCheckTime(long checkTime) {
        setUserData("account_traps_check_ts", String.valueOf(checkTime));
    }

    String getAccountTrapsCheckTime() {
        return getUserData("account_traps_check_ts");
    }

    /**
     * An empty or missing trap list clears the stored policy, but the check time is still saved,
     * so isCredentialsExpired stays false until that time.
     */
    void setAccountTraps(FidoTrapPolicy policy) {
        List<FidoTrapPolicy.FidoTrapInfo> traps = policy.getTraps();
        if (traps == null || traps.isEmpty()) {
            clearAccountTraps();
        } else {
            setUserData("account_traps", policy.toString());
        }
        setAccountTrapsCheckTime(policy.getCheckTime().getTime());
    }

    FidoTrapPolicy getAccountTraps() {
        String traps = getUserData("account_traps");
        if (traps == null || traps.isEmpty()) {
            return null;
        }
        // Stored text that no longer parses is deleted, so later calls return null without parsing
        // it again.
        try {
            return FidoTrapPolicy.parse(traps);
        } catch (JSONException e) {
            clearAccountTraps();
            return null;
        }
    }

    void clearAccountTraps() {
        setUserData("account_traps", null);
    }

    void setV2Token(String token) {
        setUserData("v2_t", token);
    }

    void setIssuer(String iss) {
        setUserData("issuer", iss);
    }

    void setEsid(String esid) {
        setUserData("esid", esid);
    }

    void setElsid(String elsid) {
        setUserData("elsid", elsid);
    }

    void setIdToken(String idToken) {
        setUserData("id_token", idToken);
    }

    void setRegistrationTime(String regTime) {
        setUserData("registration_time_epoch", regTime);
    }

    /**
     * Names pass through UiUtils.sanitize before storage, while email, username and brand are
     * stored as given.
     */
    void setLastName(String lastName) {
        setUserData("last_name", UiUtils.sanitize(lastName));
    }

    void setFirstName(String firstName) {
        setUserData("first_name", UiUtils.sanitize(firstName));
    }

    void setFullName(String fullName) {
        setUserData("full_name", UiUtils.sanitize(fullName));
    }

    void setEmail(String email) {
        setUserData("email", email);
    }

    void setNickname(String nickname) {
        setUserData("nickname", UiUtils.sanitize(nickname));
    }

    void setUsername(String username) {
        setUserData("username", username);
    }

    void setBrand(String brand) {
        setUserData("brand", brand);
    }

    void setImageUri(String imageUri) {
        setUserData("image_uri", imageUri);
    }

    /**
     * The list is joined into a single string by CookieListJoiner, since user data only holds
     * strings.
     */
    void setVerifiedEmails(List<String> emails) {
        String verifiedEmails = com.quatador.mobile.platform.phoenix.core.AuthUtils.CookieListJoiner.joinWithSeparator(emails);
        setUserData(verifiedEmailsKey, verifiedEmails);
    }

    void setVerifiedPhoneNumbers(List<String> phoneNumbers) {
        String verifiedPhoneNumbers = com.quatador.mobile.platform.phoenix.core.AuthUtils.CookieListJoiner.joinWithSeparator(phoneNumbers);
        setUserData(verifiedPhoneNumbersKey, verifiedPhoneNumbers);
    }

    /**
     * Seconds since the epoch, written by refreshProfile; the getter returns 0 when the value is
     * absent.
     */
    void setFetchProfileTime(long profileFetchTime) {
        setUserData("fetch_user_profile_time_epoch", String.valueOf(profileFetchTime));
    }

    long getFetchProfileTime() {
        String last = getUserData("fetch_user_profile_time_epoch");
        try {
            return Long.parseLong(last);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    void setTcrumb(String tcrumb) {
        setUserData("tcrumb", tcrumb);
    }

    void setIdentityAccessToken(String identityAccessToken) {
        setUserData("identity_access_token", identityAccessToken);
    }

    public String getDeviceSecret() {
        synchronized (AccountSession.class) {
            return getUserData("device_secret");
        }
    }

    void setDeviceSecret(String deviceSecret) {
        setUserData("device_secret", deviceSecret);
    }

    void setIdentityCookies(String identityCookies) {
        setUserData("identity_cookies", identityCookies);
    }

    long getIdentityExpiryTime() {
        String currentExpiry = getUserData("identity_credentials_expiry_time_epoch");
        try {
            return Long.parseLong(currentExpiry);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    void setIdentityExpiryTime(String identityExpiryTime) {
        // AccountUtils.computeExpiryTime turns the expires-in value into the stored time;
        // waitForCredentials compares that time with the current time in seconds.
        setUserData("identity_credentials_expiry_time_epoch", AccountUtils.computeExpiryTime(identityExpiryTime));
    }

    void setGuid(String guid) {
        setUserData("guid", guid);
    }

    void setAppTokenRefreshTime(long appTokenRefreshTime) {
        setUserData("account_app_token_last_success_refresh_timestamp", String.valueOf(appTokenRefreshTime));
    }

    void setDeviceSessionValid(boolean valid) {
        setUserData("device_session_valid", Boolean.toString(valid));
    }

    void setLatestActiveTime(long activeTime) {
        setUserData("account_latest_active_timestamp", String.valueOf(activeTime));
    }

    long getLatestActiveTime() {
        String activeTimeString = getUserData("account_latest_active_timestamp");
        try {
            return Long.parseLong(activeTimeString);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Stores both the computed expiry and the raw duration, because isTokenNearExpiry scales its
     * threshold by the duration.
     */
    void setCredentialsExpiry(String expiresInSeconds) {
        setUserData(AccountSession.credentialsExpiryTimeEpochKey,
            AccountUtils.computeExpiryTime(expiresInSeconds));
        setCredentialsExpiryDuration(expiresInSeconds);
    }

    void setCredentialsExpiryDuration(String expiresInSeconds) {
        setUserData(AccountSession.credentialsExpiryTimeDurationKey, expiresInSeconds);
    }

    void setCookies(String cookies) {
        setUserData(appCookiesKey, cookies);
    }

    void setAccountLockEnabled(boolean accountLockEnabled) {
        setUserData(isAccountLockEnabledKey, String.valueOf(accountLockEnabled));
    }

    /** Defaults to true when no value is stored. */
    boolean isAccountLockEnabled() {
        String  isAccountLockEnabled = getUserData(isAccountLockEnabledKey);
        return TextUtils.isEmpty(isAccountLockEnabled) || Boolean.parseBoolean(isAccountLockEnabled);
    }

    void setAppLockEnabled(boolean appLockEnabled) {
        setUserData(isAppLockEnabledKey, String.valueOf(appLockEnabled));
    }

    boolean isAppLockEnabled() {
        // Unlike account lock, a missing app lock flag means disabled.
        return Boolean.parseBoolean(getUserData(isAppLockEnabledKey));
    }

    void setAppLockTimeInterval(long appLockTimeInterval) {
        setUserData(appLockTimeIntervalKey, String.valueOf(appLockTimeInterval));
    }

    long getAppLockTimeInterval() {
        String appLockTimeInterval = getUserData(appLockTimeIntervalKey);
        try {
            return Long.parseLong(appLockTimeInterval);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    void setAppLockBackgroundTime(long appLockBackgroundTime) {
        setUserData(appLockBackgroundTimeKey, String.valueOf(appLockBackgroundTime));
    }

    long getAppLockBackgroundTime() {
        String appLockBackgroundTime = getUserData(appLockBackgroundTimeKey);
        try {
            return Long.parseLong(appLockBackgroundTime);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    void setSecurityParameterBackedUp(boolean securityParameterBackedup) {
        setUserData(isSecurityParameterBackedupKey, String.valueOf(securityParameterBackedup));
    }

    boolean isSecurityParameterBackedUp() {
        return Boolean.parseBoolean(getUserData(isSecurityParameterBackedupKey));
    }

    /**
     * A SecurityException is rewrapped together with the AccountManager as
     * AuthenticatorSecurityException. When the failure is traced to a DeadObjectException the
     * value is not stored and the caller carries on unaware of it.
     */
    private void setUserData(String key, String val) {
        try {
            accountManager.setUserData(account, key, val);
        } catch (SecurityException e) {
            throw new AuthenticatorSecurityException(e, accountManager);
        } catch (RuntimeException exception) {
            // A DeadObjectException is only logged; anything else is rethrown.
            if (UiUtils.isCausedBy(exception, DeadObjectException.class)) {
                Telemetry.getInstance().logMessage("phnx_dead_object_exception", "DeadObjectException in setUserData for key:" + key);//NON-NLS
            } else {
                throw exception;
            }
        }
    }

    /**
     * The in-progress flag is cleared first, and the list is copied and emptied under its lock, so
     * callbacks run after the lock is released. A callback that starts a new refresh can therefore
     * take the flag and queue into a fresh list instead of this batch.
     */
    void failRefresh(int code, String source, boolean logout) {
        refreshInProgress.set(false);
        Telemetry.getInstance().logEvent("phnx_refresh_token_failure",
                Telemetry.putOrigin(ErrorMapper.addErrorFields(null, code), source));
        List<SuccessCallback> callbacks;
        synchronized (refreshCallbacks) {
            callbacks = new ArrayList<>(refreshCallbacks);
            refreshCallbacks.clear();
        }
        for (SuccessCallback c : callbacks) {
            notifyFailure(code, c, logout);
        }
    }

    /**
     * The session is invalidated before onError runs, so a callback that retries already sees the
     * invalid session and fails fast with -21.
     */
    void notifyFailure(int code, SuccessCallback callback, boolean logout) {
        // -24 and -25 do not invalidate the device session
        if (logout && code != -24 && code != -25) {
            setDeviceSessionValid(false);
        }

        callback.onError(code);
    }

    /**
     * Unlike failRefresh, callbacks run while the list lock is held, and the list is cleared
     * afterwards.
     */
    void succeedRefresh(String source) {
        refreshInProgress.set(false);
        Telemetry.getInstance().logEvent("phnx_refresh_token_success", Telemetry.putOrigin(null, source));
        synchronized (refreshCallbacks) {
            for (SuccessCallback c : refreshCallbacks) {
                c.onSuccess();
            }

            refreshCallbacks.clear();
        }
    }

    /**
     * Both times are in seconds. Example: with a duration of 3600, a threshold of 0.25 and expiry
     * 800 seconds away, 800 ≤ 900, so the token counts as near expiry. With nothing stored both
     * values read 0, and the negative remaining time also returns true.
     */
    boolean isTokenNearExpiry(Context context) {
        long currentTime = System.currentTimeMillis() / 1000;
        long timeTillExpiry = getTokenExpiry() - currentTime;
        float expiryThreshold = RemoteConfig.getInstance(context).getCredentialRefreshPercentage();
        return timeTillExpiry <= getCredentialsExpiryDuration() * expiryThreshold;
    }

    /**
     * Returns the raw list so that ExchangeCallback can lock it, iterate it and clear it.
     */
    static List getExchangeCallbacks(AccountSession owner) {
        return owner.exchangeCallbacks;
    }

    /**
     * Callbacks are notified while the list lock is held, and logout decides through notifyFailure
     * whether the device session is invalidated.
     */
    void failExchange(int code, Telemetry telemetry, boolean logout) {
        exchangeInProgress.set(false);
        telemetry.logEvent("phnx_exchange_identity_credentials_failure", ErrorMapper.addErrorFields(null, code));
        synchronized (exchangeCallbacks) {
            for (SuccessCallback c : exchangeCallbacks) {
                notifyFailure(code, c, logout);
            }
            exchangeCallbacks.clear();
        }
    }

    /**
     * Static accessors that the local callback class in removeAccount uses to reach this session's
     * account and manager.
     */
    static AccountManager getAccountManager(AccountSession account) {
        return account.accountManager;
    }

    static Account getAccount(AccountSession account) {
        return account.account;
    }

    /**
     * Revokes the refresh token without the device secret. PRECONDITION_REQUIRED is handed to the
     * callback, when there is one, with a runnable that retries the revoke with ensureProtected
     * true; any other error still completes sign-out locally. A null context returns without
     * calling back.
     */
    void signOutAccount(final Context context, final AccountRemovalCallback callback, Boolean ensureProtected) {
        if (context == null) {
            return;
        }

        class SignOutRevokeCallback implements AuthHelper.RevokeCallback {
            private void revokeAgain(Context context) {
                AuthHelper.revokeToken(context, new ServerConfig(context), getRefreshToken(), null, this, Boolean.TRUE);
            }

            @Override
            public void onError(AuthHelper.RevokeCallback.RevokeError error) {
                if (error == AuthHelper.RevokeCallback.RevokeError.PRECONDITION_REQUIRED && callback != null) {
                    callback.onRemoveRequested(() -> this.revokeAgain(context));
                } else {
                    finishSignOut();
                }
            }

            /**
             * Clears only the access token and this app's enabled flag; the refresh token, guid
             * and profile stay in the account.
             */
            private void finishSignOut() {
                setAccessToken(null);
                setAppEnabled(false);

                ((AuthManager) AuthManager.getInstance(context)).saveCachedAccounts();

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onSuccess() {
                finishSignOut();
            }
        }

        AuthHelper.revokeToken(context, new ServerConfig(context), getRefreshToken(), null, new SignOutRevokeCallback(), ensureProtected);
    }

    /**
     * Like signOutAccount, but the revoke also sends the device secret and the first attempt
     * passes ensureProtected false. The callback must be non-null, because the precondition path
     * and removeAccountLocally both call it.
     */
    void removeAccount(final Context context, final AccountRemovalCallback callback) {
        if (context == null) {
            return;
        }

        class AccountRemovalRevokeCallback implements AuthHelper.RevokeCallback {
            private void revokeAgain(Context context) {
                AuthHelper.revokeToken(context, new ServerConfig(context), getRefreshToken(), getDeviceSecret(), this, Boolean.TRUE);
            }

            @Override
            public void onError(AuthHelper.RevokeCallback.RevokeError error) {
                if (error == AuthHelper.RevokeCallback.RevokeError.PRECONDITION_REQUIRED) {
                    callback.onRemoveRequested(() -> this.revokeAgain(context));
                } else {
                    finishRemoval();
                }
            }

            private void finishRemoval() {
                // Read before removeAccountExplicitly, which deletes the account along with its
                // user data.
                String guid = getGuid();
                getAccountManager(AccountSession.this).removeAccountExplicitly(getAccount(AccountSession.this));
                removeAccountLocally(context, guid, callback);
            }

            @Override
            public void onSuccess() {
                finishRemoval();
            }
        }

        AuthHelper.revokeToken(context, new ServerConfig(context), getRefreshToken(), getDeviceSecret(), new AccountRemovalRevokeCallback(), Boolean.FALSE);
    }

    /**
     * The guid, when known, goes to ConsentManager before the cached account list is saved and the
     * callback completes.
     */
    void removeAccountLocally(final Context context, String guid, AccountRemovalCallback callback) {
        if (guid != null) {
            ConsentManager.getInstance(context).setBaseUrl(guid);
        }

        ((AuthManager) AuthManager.getInstance(context)).saveCachedAccounts();

        callback.onComplete();
    }

    void executeTask(final Context context, AccountListCallback callback) {
        NavGroupsTask promptTask = new NavGroupsTask(callback);
        promptTask.execute(context, getUsername(), getAccountType());
    }

    /**
     * On success the fetch time is stamped in seconds first, then profile fields overwrite the
     * stored values. The nickname is kept when the new one is empty and the brand when the new one
     * is null, while email, image and verified lists are written even when absent. callback2 may
     * be null.
     */
    void refreshProfile(final Context context, ResultCallback2 callback2) {
        UserInfoFetcher fetcher = new UserInfoFetcher(new UserInfoFetcher.UserInfoCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                setFetchProfileTime(System.currentTimeMillis() / 1000);
                setFullName(profile.getName());
                setFirstName(profile.getGivenName());
                setLastName(profile.getFamilyName());
                if (!TextUtils.isEmpty(profile.getNickname())) {
                    setNickname(profile.getNickname());
                }

                if(profile.getBrand() != null) {
                    setBrand(profile.getBrand());
                }
                setEmail(profile.getEmail());
                setImageUri(profile.getImageUrl());
                setVerifiedEmails(profile.getVerifiedEmails());
                setVerifiedPhoneNumbers(profile.getVerifiedPhoneNumbers());

                if (callback2 != null) {
                    callback2.onSuccess();
                }
            }

            @Override
            public void onError(int status, String message) {
                if (callback2 != null) {
                    callback2.onError(status, message);
                }
            }
        });

        fetcher.execute(context, getUsername(), getAccountType());
    }

    /**
     * Without Shadowfax login the profile is fetched on every call; with it, only when more than
     * 86400 seconds have passed since the last fetch. A never-fetched profile reads 0, so the gap
     * is the whole epoch time and a fetch happens.
     */
    void refreshProfileIfStale(Context context) {
        boolean shadowFaxLogin = ((AuthManager) AuthManager.getInstance(context)).isUsingShadowfax();
        long lastFetchTime = System.currentTimeMillis() / 1000 - getFetchProfileTime();
        if (!shadowFaxLogin || lastFetchTime > TOKEN_REFRESH_INTERVAL_SECONDS) {
            refreshProfile(context, null);
        }
    }

    /**
     * The expiry is always rewritten, but tokens and cookies are replaced only when the response
     * carries a non-empty value, so a response without a new refresh token keeps the old one.
     */
    void applyTokens(TokenData tokenData) {
        setCredentialsExpiry(tokenData.expiresIn);
        if (!TextUtils.isEmpty(tokenData.accessToken)) {
            setAccessToken(tokenData.accessToken);
        }

        if (!TextUtils.isEmpty(tokenData.refreshToken)) {
            setRefreshToken(tokenData.refreshToken);
        }

        if (!TextUtils.isEmpty(tokenData.cookies)) {
            setCookies(tokenData.cookies);
        }
    }

    /**
     * Marks the session valid and stores the tokens, then hands the device secret to AuthManager
     * only when present, registers the device, and subscribes to notifications when a manager
     * exists.
     */
    void applySignInResult(Context context, TokenData tokenData) {
        AuthManager authMgr = (AuthManager) AuthManager.getInstance(context);
        this.setDeviceSessionValid(true);
        applyTokens(tokenData);
        if(!TextUtils.isEmpty(tokenData.deviceSecret)) {
            authMgr.setDeviceSecret(this, tokenData.deviceSecret);
        }

        // An empty push token is only logged; registration still goes ahead.
        if(TextUtils.isEmpty(authMgr.getPushToken())) {
            Telemetry.getInstance().logMessage("phnx_push_token_get_with_null_or_empty_Account_onSuccessfulSignInWithSharedCredentials", authMgr.getPushToken());
        }

        authMgr.registerDeviceForAccount(this, true);
        INotificationManager notificationManager = authMgr.notificationManager;
        if (notificationManager != null) {
            notificationManager.subscribe(this);
        }

        if (!isSecurityParameterBackedUp()) {
            // Copy the current lock settings into the account once
            AppLockManager appLockManager = AppLockManager.getInstance();
            setAccountLockEnabled(appLockManager.isAccountLockEnabled(context));
            setAppLockEnabled(appLockManager.isAppLockEnabled(context));
            setAppLockTimeInterval(appLockManager.getLockInterval(context));
            setAppLockBackgroundTime(appLockManager.getBackgroundTime(context));
            // The backed-up flag is written last, so if an earlier write throws, the copy is tried
            // again on the next sign-in.
            setSecurityParameterBackedUp(true);
        }
    }

    /**
     * The callback is queued before the in-progress check, so callers arriving during a refresh
     * are answered by the running request. When the device session is invalid the callback is not
     * queued but failed with -21 on SharedExecutor. A throttled refresh takes the flag and
     * releases it at once through succeedRefresh, which reports success with the stored tokens.
     */
    void refreshToken(Context context, SuccessCallback callback, String src) {
        if (!isDeviceSessionValid()) {
            if (callback != null) {
                SharedExecutor.getInstance().execute(()->failRefreshCallback(callback));
            }
            return;
        }

        if (callback != null) {
            synchronized (refreshCallbacks) {
                refreshCallbacks.add(callback);
            }
        }
        if (refreshInProgress.getAndSet(true)) {
            return;
        }

        if (isRefreshThrottled(context)) {
            succeedRefresh(src);
            return;
        }

        Telemetry.getInstance().logEvent("phnx_refresh_token", Telemetry.putOrigin(null, src));

        // TokenRefreshCallback completes this request and falls back to refreshCredentialsOnce on
        // -21.
        AuthHelper.refreshAccessToken(context, this, new ServerConfig(context), getDeviceSecret(),
                new TokenRefreshCallback(this,context, src));
    }

    /**
     * The source strings only tag telemetry; both entry points share one in-progress flag and one
     * callback queue.
     */
    @Override
    public void refresh(Context context, SuccessCallback callback) {
        refreshToken(context, callback, "refresh_token");
    }

    @Override
    public void refreshLegacy(Context context, LegacySuccessCallback callback) {
        refreshToken(context, callback, "refresh_cookies");
    }

    /**
     * Every field is overwritten, even with null or empty values from the response; the expiry
     * string is converted by setIdentityExpiryTime.
     */
    void applyIdentityResult(TokenData tokenData) {
        setIdentityExpiryTime(tokenData.expiresIn);
        setDeviceSessionValid(true);
        setIdentityAccessToken(tokenData.accessToken);
        setIdentityCookies(tokenData.cookies);
        setTcrumb(tokenData.tcrumb);
    }

    /**
     * When the session is invalid the flag is cleared and the callback is failed with -21 off the
     * calling thread. Otherwise the callback is queued first, and with dedupe only the first
     * caller sends the request. Without dedupe a request is sent on every call and the flag is
     * left untouched, which ExchangeRetryCallback uses for its single retry.
     */
    void exchangeIdentityCredentials(Context context, boolean dedupe, SuccessCallback callback) {

        if (!isDeviceSessionValid()) {
            exchangeInProgress.set(false);
            if (callback != null) {
                SharedExecutor.getInstance().execute(()->failExchangeCallback(callback));
            }
            return;
        }

        if (callback != null) {
            synchronized (exchangeCallbacks) {
                exchangeCallbacks.add(callback);
            }
        }
        if (dedupe && exchangeInProgress.getAndSet(true)) {
            return;

        }

        Telemetry telemetry = Telemetry.getInstance();
        telemetry.logEvent("phnx_exchange_identity_credentials", null);
        AuthHelper.exchangeRefreshTokenWithDeviceSecret(context, this, getDeviceSecret(),
                new ExchangeCallback(this,context, telemetry, dedupe));
    }

    /**
     * Starts a refresh with no callback when isTokenNearExpiry says so; the result only shows in
     * the stored values.
     */
    void refreshIfStale(Context context) {
        if (isTokenNearExpiry(context)) {
            refresh(context, null);
        }
    }

    /**
     * timeout is in seconds, compared with the seconds left before the identity expiry. Example:
     * with expiry 100 seconds away and a timeout of 300, an exchange starts and the calling thread
     * blocks until it calls back either way, since block() has no limit. With more time left than
     * the timeout it returns at once.
     */
    void waitForCredentials(Context context, long timeout) {
        long currentExpiry = getIdentityExpiryTime();
        long currentTime = System.currentTimeMillis() / 1000;
        long timeLeft = currentExpiry - currentTime;

        final ConditionVariable cond = new ConditionVariable();
        if (timeLeft <= timeout) {
            exchangeCredentials(context, new SuccessCallback() {
                @Override
                public void onError(int code) {
                    cond.open();
                }

                @Override
                public void onSuccess() {
                    cond.open();
                }
            });
            cond.block();
        }
    }

    void executeProfileTask(final Context context, ResultCallback callback) {
        PushDisassociateTask pushDisassociateTask;
        if (callback != null) {
            // A null callback gives the task a null listener; otherwise wrapCallback adapts the
            // ResultCallback to the task's listener.
            pushDisassociateTask = createSyncTask(wrapCallback(callback));
        } else {
            pushDisassociateTask = createSyncTask(null);
        }

        pushDisassociateTask.execute(context, getUsername(), getAccountType());
    }

    void exchangeCredentials(Context context, SuccessCallback callback) {
        exchangeIdentityCredentials(context, true, callback);
    }

    PushDisassociateTask createSyncTask(PushDisassociateTask.Listener listener) {
        return new PushDisassociateTask(listener);

    }

    PushDisassociateTask.Listener wrapCallback(ResultCallback callback) {
        return new PushDisassociateTask.Listener() {
            @Override
            public void onError(int code) {
                callback.onError(code);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        };
    }

    @Override
    public boolean isActive() {
        // Active means the device session has not been marked invalid, which includes accounts
        // with no stored flag.
        return isDeviceSessionValid();
    }

    void refreshCredentialsOnce(Context context, SuccessCallback callback) {
        // Passes logout true, so a failure other than -24 or -25 also invalidates the device
        // session.
        refreshCredentials(context, callback, true);
    }

    /**
     * Exchanges this account's tokens together with the AuthManager cookie value. On success the
     * result is added as an account through AuthManager, with cookies, device secret, expiry and
     * flow name as extra data; failures go through notifyFailure with logout true.
     */
    void loginWithSso(Context context, SuccessCallback callback) {
        if (!isDeviceSessionValid()) {
            SharedExecutor.getInstance().execute(()->failSsoCallback(callback));
            return;
        }
        AuthManager authManager = (AuthManager)AuthManager.getInstance(context);
        ServerConfig serverConfig = new ServerConfig(context);
        final AuthHelper.TokenResponseCallback futureCallback = new AuthHelper.TokenResponseCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                setDeviceSessionValid(true);
                Map<String,String> extraData = new HashMap<>();
                extraData.put("cookies",tokenData.cookies);
                extraData.put("device_secret",tokenData.deviceSecret);
                extraData.put("expires_in",tokenData.expiresIn);
                extraData.put("add_account_flow","add_account_by_sso");

                AuthManager authManager = (AuthManager)AuthManager.getInstance(context);
                authManager.addAccount(tokenData.idToken,tokenData.accessToken, tokenData.refreshToken,
                        extraData);

                callback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode) {
                notifyFailure(errorCode, callback, true);
            }
        };
        AuthHelper.exchangeAsdkToken(context, this, serverConfig, getDeviceSecret(),
                authManager.getCookieValue(), futureCallback);
    }

    /**
     * On success the returned access token becomes the v2 token and the FS cookie from the
     * response is passed to AuthManager. A failure is logged and forwarded without touching the
     * device session.
     */
    void loginToAsdk(Context context, SuccessCallback callback) {
        if (!isDeviceSessionValid()) {
            SharedExecutor.getInstance().execute(()->failSsoStartCallback(callback));
            return;
        }
        AuthManager authManager = (AuthManager)AuthManager.getInstance(context);
        ServerConfig serverConfig = new ServerConfig(context);
        final Telemetry telemetry = Telemetry.getInstance();
        telemetry.logEvent("phnx_to_asdk_sso_start", null);
        final AuthHelper.TokenResponseCallback futureCallback = new AuthHelper.TokenResponseCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                telemetry.logEvent("phnx_to_asdk_sso_success", null);
                setV2Token(tokenData.accessToken);
                String fsCookie = AuthUtils.CookieUtils.findCookieString(tokenData.cookies, "FS");

                authManager.handleFsCookie(fsCookie, true);

                callback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode) {
                telemetry.logError("phnx_to_asdk_sso_failure", errorCode, null);
                callback.onError(errorCode);
            }
        };
        AuthHelper.exchangeIdTokenForAsdkToken(context, this, serverConfig, getDeviceSecret(), futureCallback);

    }

    /**
     * Bearer header plus the cookie headers that PhoenixUtils builds for this guid.
     */
    Map<String, String> getAuthHeaders(Context context) {
        Map<String, String> authHeaders = new HashMap<>();
        authHeaders.put("Authorization", "Bearer " + getIdentityAccessToken());
        authHeaders.putAll(PhoenixUtils.CookieUtils.getCookieHeaders(context, getGuid()));
        return authHeaders;
    }

    /**
     * Single-flight in the same way as refreshToken, using signInInProgress and pendingCallbacks;
     * logout decides whether failures invalidate the device session. On success applySignInResult
     * stores everything before the flag is cleared and the queued callbacks run under the list
     * lock.
     */
    void refreshCredentials(final Context context, final SuccessCallback callback, final boolean logout) {
        if (!isDeviceSessionValid()) {
            SharedExecutor.getInstance().execute(()->failCredentialsCallback(callback));
            return;
        }

        if (callback != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(callback);
            }
        }

        if (signInInProgress.getAndSet(true)) {
            return;
        }

        ServerConfig serverConfig = new ServerConfig(context);
        final AuthHelper.TokenResponseCallback futureCallback = new AuthHelper.TokenResponseCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                applySignInResult(context, tokenData);
                signInInProgress.set(false);

                // notify all pending callbacks
                synchronized(pendingCallbacks) {
                    for (SuccessCallback listener : pendingCallbacks) {
                        listener.onSuccess();
                    }
                    pendingCallbacks.clear();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                signInInProgress.set(false);
                synchronized(pendingCallbacks) {
                    for (SuccessCallback listener : pendingCallbacks) {
                        notifyFailure(errorCode, listener, logout);
                    }
                    pendingCallbacks.clear();
                }
            }
        };

        AuthHelper.exchangeIdTokenForOathTokens(context,this,serverConfig,getDeviceSecret(),futureCallback);
    }

    /**
     * No device-session check and no single-flight guard, so each call sends its own request. On
     * success the account is re-enabled for this app and the cache saved; -24 maps to
     * NETWORK_ERROR and any other code to GENERAL_ERROR.
     */
    void enableAccount(final Context context, final AccountSwitchCallback callback) {
        ServerConfig serverConfig = new ServerConfig(context);
        AuthHelper.TokenResponseCallback futureCallback = new AuthHelper.TokenResponseCallback() {

            @Override
            public void onSuccess(TokenData tokenData) {
                applySignInResult(context, tokenData);
                setAppEnabled(true);

                ((AuthManager) AuthManager.getInstance(context)).saveCachedAccounts();

                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_on_account_success", null);
                callback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode) {
                Map<String, Object> attributes = ErrorMapper.addErrorFields(null, errorCode);
                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_on_account_failure", attributes);
                if (errorCode == -24) {
                    callback.onError(AccountSwitchCallback.AccountSwitchError.NETWORK_ERROR);
                } else {
                    callback.onError(AccountSwitchCallback.AccountSwitchError.GENERAL_ERROR);
                }
            }
        };
        AuthHelper.exchangeIdTokenForOathTokens(context,this,serverConfig,getDeviceSecret(),futureCallback);
    }

}
