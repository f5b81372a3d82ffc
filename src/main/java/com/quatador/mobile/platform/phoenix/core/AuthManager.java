/*
 * Manages the accounts that the platform AccountManager stores under one configured account type.
 * It wraps each system Account in an AccountSession, adds or updates accounts from OpenID token
 * responses, keeps app-lock and push settings in step across accounts, and decides which trap
 * screen, if any, to show when switching accounts. Most queries go through getAccountsByType,
 * which filters system accounts by a pattern, and then wrap each result in a fresh AccountSession.
 * Shared state includes the nonce, which generateNonce sets and verifyNonce consumes inside
 * addAccount, plus the in-memory push token and preference values read through
 * AuthUtils.AppLockPrefs. The bulk setters hold the AccountSession class lock while they write.
 */
package com.quatador.mobile.platform.phoenix.core;

import instantapps.InstantAppUtils;

import cookies.ConfigDatabaseFactory;

import privacy.ConsentManager;
import privacy.PrivacyAccount;

import app.util2.SharedExecutor;
import app.util2.Utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpCookie;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Process-wide singleton built by getInstance. Construction fails in an instant app, so every
 * caller must expect UnsupportedOperationException in that context.
 */
public class AuthManager implements AccountRepository {

    /**
     * Static flag that each construction overwrites. It is true only when the stored cookie exists
     * and HttpCookie.hasExpired reports it past its lifetime.
     */
    static boolean cookieExpired = false;
    AccountManager accountManager;
    /**
     * Held only in memory. setPushToken persists the last received value separately, so this field
     * is null again after the process restarts until a new token arrives.
     */
    private String pushToken;
    private final String accountType;
    private final AppLifecycleObserver lifecycleManager;
    private ActivityHolder activityTracker;
    Context context;
    /**
     * May stay null when neither reflective manager class can be built. Every use outside
     * subscribeAccountsToPush checks for null first.
     */
    INotificationManager notificationManager;
    /**
     * Single-use value. generateNonce sets it, and verifyNonce clears it before comparing, so a
     * second verification cannot match the same nonce.
     */
    String nonce;
    private static final String TAG = "C0";
    /**
     * SecureRandom is used because generateNonce draws from this source.
     */
    private static final Random RANDOM = new SecureRandom();
    /**
     * 62 symbols, so each nonce character carries about 5.95 bits. A 32-character nonce therefore
     * carries about 190 bits.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile AccountRepository instance = null;
    private TrapManager trapController;

    /**
     * Returns the default instance of AccountRepository.
     *
     * @param context Context for obtaining AccountManager.
     * @return Instance of AccountRepository.
     */
    public static AccountRepository getInstance(Context context) {
        // The first check avoids taking the lock once the instance exists. The second check inside
        // the lock stops two racing threads from each building an instance.
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    // The application context is passed so the singleton never keeps an Activity
                    // alive. The constructor also casts it to Application to register lifecycle
                    // callbacks.
                    instance = new AuthManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AuthManager(Context context) {
        // Checked before any field is set, so no partial instance or registered callback is left
        // behind when it throws.
        if (InstantAppUtils.isInstantApp(context)) {
            throw new UnsupportedOperationException("AuthManager is not supported in instant app context");
        }
        Telemetry.ElapsedTimer initTimer = new Telemetry.ElapsedTimer("p_dur");
        Telemetry.ElapsedTimer managerTimer = new Telemetry.ElapsedTimer("p_notify_init_ms");
        initTimer.start();
        // The strict precondition check runs only for debuggable builds that also enable the
        // phoenix_use_strict_mode resource flag.
        if (PhoenixUtils.AppSecurity.isDebuggable(context) && context.getResources().getBoolean(R.bool.phoenix_use_strict_mode)) {
            PhoenixPreconditions.INSTANCE.validate(context);
        }
        this.context = context;
        accountManager = AccountManager.get(context);
        accountType = context.getString(R.string.phoenix_account_type_id);
        // A missing account type is only logged and not fatal. Later account queries then use
        // whatever string getString returned.
        if (accountType == null || TextUtils.isEmpty(accountType)) {
            Telemetry.getInstance().logMessage("phnx_account_type_not_found", "account_type not found with id: " + R.string.phoenix_account_type_id);
        }
        // Keys are initialised here, before the migration thread below starts and reads app-lock
        // settings through them.
        AccountSession.initKeys(context);
        AuthUtils.AppLockPrefs.initKeys(context);
        // The lock-settings migration runs on its own thread so it does not block construction.
        // Nothing waits for it, so early reads may still see pre-migration values.
        Thread thread = new Thread() {
            @Override
            public void run() {
                AuthUtils.AppLockPrefs.migrateLockSettings(context);
            }
        };
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        // The tracker is filled by the lifecycle listener registered next. createSwitchIntent
        // later reads the current activity from it to decide whether to show the upsell dialog.
        activityTracker = new ActivityHolder();
        ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityLifecycleListener(activityTracker));
        lifecycleManager = new AppLifecycleObserver(context);
        lifecycleManager.registerObserverOnMainThread();
        // managerTimer brackets only initNotificationManager, while initTimer spans the whole
        // constructor up to the line below. Both durations go into one telemetry event.
        managerTimer.start();
        initNotificationManager();
        managerTimer.stop();

        ConfigDatabaseFactory.getInstance(context).setCompletionListener(null);
        initTimer.stop();
        Map<String, Object> params = new HashMap<>();
        params.put(managerTimer.getName(), managerTimer.getElapsedTime());
        params.put(initTimer.getName(), initTimer.getElapsedTime());
        // Debuggable builds log every init-time event. Other builds go through logSampledEvent
        // with a sampling argument of 5.
        if (PhoenixUtils.AppSecurity.isDebuggable(this.context)) {
            Telemetry.getInstance().logEvent("phnx_auth_manager_init_time", params);
        } else {
            Telemetry.getInstance().logSampledEvent("phnx_auth_manager_init_time", params, 5);
        }
        // Reads the stored cookie once so the static cookieExpired flag reflects the state at
        // construction time only.
        HttpCookie expiredCookie = ConfigDatabaseFactory.getInstance(this.context).getCookieData().cookie;
        cookieExpired = expiredCookie != null && expiredCookie.hasExpired();
    }

    /**
     * Falls back to true when the preference has never been written, so account lock counts as on
     * by default.
     */
    private boolean isAccountLocked(Context context) {
        return AuthUtils.AppLockPrefs.getPhoenixBoolean(context, "account_lock", true);
    }

    /**
     * Defaults to false, so app lock counts as off until a preference is stored.
     */
    private boolean isAppLocked(Context context) {
        return AuthUtils.AppLockPrefs.getPhoenixBoolean(context, "app_lock", false);
    }

    /**
     * Used as the fallback interval when no account holds a non-zero one; it defaults to one
     * minute.
     */
    private long getAppLockInterval(Context context) {
        return AuthUtils.AppLockPrefs.getPhoenixLong(context, "app_lock_interval", TimeInterval.ONE_MINUTE.getMillis());
    }

    /**
     * The username is added only when an account is given. The intentType string selects the trap
     * kind, which is "privacy" or "account" in createSwitchIntent.
     */
    private Intent buildTrapIntent(Context context, String intentType, Uri trapUri, Account2 account) {
        TrapActivity.TrapIntentBuilder builder = new TrapActivity.TrapIntentBuilder()
                .setUrl(trapUri.toString());
        if (account != null) {
            builder.setUserName(account.getUsername());
        }
        builder.setTrapType(intentType);
        return builder.createIntent(context);
    }

    private long getAppBackgroundTime(Context context) {
        return AuthUtils.AppLockPrefs.getPhoenixLong(context, "app_background_time", 0L);
    }

    /**
     * Takes the first cookie that HttpCookie.parse yields and returns its value. For example,
     * "FS=abc; Path=/" gives "abc". getFsCookie returns null for a missing or invalid cookie, and
     * that case yields an empty string here.
     */
    String getCookieValue() {
        String cookieString = getCookieString();
        if (!TextUtils.isEmpty(cookieString)) {
            return HttpCookie.parse(cookieString).get(0).getValue();
        }
        return "";
    }

    /**
     * Returns true at the first account that reports isAppProtected. It returns false when no
     * account exists.
     */
    boolean hasAnyPendingAccount() {
        for (Account2 account2 : getAllAccounts2()) {
            AccountSession accountSession = (AccountSession) account2;
            if (accountSession.isAppProtected()) {
                return true;
            }
        }
        return false;
    }

    String getShadowfaxManagerClassName() {
        return "com.quatador.mobile.platform.phoenix.core.NotificationManagerShadowfax";
    }


    String getCustomManagerClassName() {
        return "com.quatador.mobile.platform.phoenix.core.PhoenixCustomNotificationManager";
    }

    /**
     * Null and empty tokens are only reported to telemetry and are still returned, so callers must
     * handle both.
     */
    String getPushToken() {
        if (TextUtils.isEmpty(pushToken)) {
            if (pushToken == null) {
                Telemetry.getInstance().logMessage("phnx_push_token_get_with_null", pushToken);
            } else if (pushToken.length() == 0) {
                Telemetry.getInstance().logMessage("phnx_push_token_get_with_empty", pushToken);
            }
        }
        return pushToken;
    }

    /**
     * The first account, in system order, with a non-zero interval wins. If every account holds 0,
     * or there are no accounts, the stored preference is used.
     */
    long getAccountLockInterval(Context context) {
        for (Account2 account2 : getAllAccounts2()) {
            AccountSession accountSession = (AccountSession) account2;
            if (accountSession.getAppLockTimeInterval() != 0) {
                return accountSession.getAppLockTimeInterval();
            }
        }
        return getAppLockInterval(context);
    }


    /**
     * Created lazily on first use, and the same instance is returned afterwards.
     */
    TrapManager getTrapController() {
        if (trapController == null) {
            trapController = new TrapManager();
        }
        return trapController;
    }


    /**
     * Prefers the Shadowfax-named class. If its constructor works, this instance is also
     * registered reflectively as its push-token listener. A reflection failure during registration
     * is ignored and the manager is kept. Otherwise the custom manager is tried, and that may also
     * give null.
     */
    void initNotificationManager() {
        INotificationManager manager = createShadowfaxManager();
        if (manager != null) {
            notificationManager = manager;
            try {
                Class.forName(getShadowfaxManagerClassName()).getMethod("registerPushTokenChangeListener", AuthManager.class).invoke(notificationManager, this);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {

            }
        } else {
            notificationManager = createCustomNotificationManager();
        }
    }


    /**
     * Compares the configured account type with one fixed string. handleFsCookie requires this to
     * be true before it stores or shares a cookie.
     */
    boolean isYahooAccountType() {
        return "com.yahoo.mobile.client.share.account".equals(accountType);
    }

    /**
     * AND across accounts: a single account with account lock off makes the result false. When all
     * accounts have it on, or there are none, the result is the stored preference, which defaults
     * to true.
     */
    boolean isAccountLockEnabled(Context context) {
        for (Account2 account2 : getAllAccounts2()) {
            AccountSession accountSession = (AccountSession) account2;
            if (!accountSession.isAccountLockEnabled()) {
                return false;
            }
        }
        return isAccountLocked(context);
    }

    /**
     * OR across accounts: a single account with app lock on makes the result true. Otherwise the
     * result is the stored preference, which defaults to false.
     */
    boolean isAppLockEnabled(Context context) {
        for (Account2 account2 : getAllAccounts2()) {
            AccountSession accountSession = (AccountSession) account2;
            if (accountSession.isAppLockEnabled()) {
                return true;
            }
        }
        return isAppLocked(context);
    }


    /**
     * Compares current device facts with the values stored last time, writes back each one that
     * changed, and reports whether any did. On first run the stored SDK level is 0, so for example
     * SDK 33 differs and the result is true.
     */
    boolean updateDeviceState(Context context) {
        boolean hasUpdate = false;
        long deviceSdkVersion = Build.VERSION.SDK_INT;
        long sdkVersionPrev = AuthUtils.AppLockPrefs.getPhoenixLong(context, "android_system_version", 0L);
        String phoenixVersionPrev = AuthUtils.AppLockPrefs.getPhoenixString(context, "phoenix_version");
        String device = PhoenixUtils.DeviceInfo.getDeviceName(context);
        String deviceNamePrev = AuthUtils.AppLockPrefs.getPhoenixString(context, "device_name");
        boolean pushEnabledCurr = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean pushEnabledPrev = AuthUtils.AppLockPrefs.getPhoenixBoolean(context, "push_enabled", false);
        boolean cameraPermissionCurr = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean cameraPermissionPrev = AuthUtils.AppLockPrefs.getPhoenixBoolean(context, "camera_permission_granted", false);
        if (pushEnabledCurr != pushEnabledPrev) {
            AuthUtils.AppLockPrefs.putPhoenixBoolean(context, "push_enabled", pushEnabledCurr);
            hasUpdate = true;
        }
        if (deviceSdkVersion != sdkVersionPrev) {
            AuthUtils.AppLockPrefs.putPhoenixLong(context, "android_system_version", deviceSdkVersion);
            hasUpdate = true;
        }
        // Camera permission is recorded only below API 23. From 23 upward a change in permission
        // alone never counts as an update.
        if (cameraPermissionCurr != cameraPermissionPrev && deviceSdkVersion < 23) {
            AuthUtils.AppLockPrefs.putPhoenixBoolean(context, "camera_permission_granted", cameraPermissionCurr);
            hasUpdate = true;
        }
        // device must be non-null here. A null stored name simply compares unequal and triggers a
        // write.
        if (!device.equals(deviceNamePrev)) {
            AuthUtils.AppLockPrefs.putPhoenixString(context, "device_name", device);
            hasUpdate = true;
        }
        // When the stored version compares lower than the threshold, including when nothing is
        // stored yet, the newer version string is written and the call counts as an update.
        if (PhoenixUtils.DeviceInfo.compareVersions(phoenixVersionPrev, "8.11.0") < 0) {
            AuthUtils.AppLockPrefs.putPhoenixString(context, "phoenix_version", "8.40.0");
            hasUpdate = true;
        }
        return hasUpdate;
    }

    /**
     * Needs a public constructor taking a Context. Any failure, such as the class being absent, is
     * logged at debug level and gives null.
     */
    INotificationManager createShadowfaxManager() {
        INotificationManager manager = null;
        try {
            manager = (INotificationManager) Class.forName(getShadowfaxManagerClassName()).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            PhoenixUtils.Logger2.debug(TAG, "Init notificationManagerShadowfax: no class is found");
        }
        return manager;
    }

    /**
     * Uses getDeclaredConstructor with setAccessible, so a non-public Context constructor also
     * works. Failures give null.
     */
    INotificationManager createCustomNotificationManager() {
        INotificationManager manager = null;
        try {
            Constructor<?> customConstructor = Class.forName(getCustomManagerClassName()).getDeclaredConstructor(Context.class);
            customConstructor.setAccessible(true);
            manager = (INotificationManager) customConstructor.newInstance(context);
        } catch (Exception e) {
            PhoenixUtils.Logger2.debug(TAG, "Init PhoenixCustomPushNotificationManager: no class is found");
        }
        return manager;
    }

    /**
     * Matches on the stored guid when the token's subject is non-blank, and otherwise on the
     * stored username against the token's alias. Returns null when there are no accounts or no
     * match.
     */
    Account findMatchingAccount(IdTokenClaims userInfo) {
        Account[] accounts = getAccountsByType();
        if (Utils.isEmptyArray(accounts)) {
            return null;
        }
        if (!Utils.isNullOrBlankOrNullText(userInfo.getSubject())) {
            for (Account account : accounts) {
                if (userInfo.getSubject().equals(accountManager.getUserData
                        (account, "guid"))) {
                    return account;
                }
            }
        } else {
            for (Account account : accounts) {
                if (userInfo.getAlias().equals(accountManager.getUserData
                        (account, "username"))) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Checks the runtime class name of the chosen manager against the Shadowfax class name, and
     * returns false when no manager was created.
     */
    boolean isUsingShadowfax() {
        if (notificationManager == null) {
            return false;
        } else {
            return notificationManager.getClass().getName().equals(getShadowfaxManagerClassName());
        }
    }

    /**
     * The account cache is written synchronously first and again on the shared executor after the
     * subscribe and SMS steps. A push subscription is made only when a notification manager
     * exists.
     */
    void setupAccount(IdTokenClaims idToken, AccountSession accountSession) {
        saveCachedAccounts();
        if (notificationManager != null) {
            notificationManager.subscribe(accountSession);
        }
        // send out SMS verification if phone verification is flagged
        startSmsVerification(accountSession, idToken.isVerifyPhone());
        SharedExecutor.getInstance().execute(this::saveCachedAccounts);
    }

    /**
     * Every element must be an AccountSession because of the cast. The refresh is delegated to the
     * session, which decides whether its data is stale.
     */
    void initAccounts(Application application, List<Account2> accounts) {
        for (Account2 account2 : accounts) {
            AccountSession accountSession = (AccountSession) account2;
            accountSession.refreshIfStale(application);
        }
    }

    /**
     * Refreshes only when a guid is already stored, so a fresh install with no guid does nothing
     * here.
     */
    void processPendingUpdate(Application appContext) {
        GuidProvider appInstance = new GuidProvider(appContext);
        if (!TextUtils.isEmpty(appInstance.getGuid())) {
            appInstance.refreshIfStale(appContext);
        }
    }

    /**
     * Registration runs as an AsyncTask on the shared thread pool. The argument order is context,
     * username, forceUpdate, account type, which DeviceRegistrationTask receives as its params.
     */
    void registerDeviceForAccount(Account2 account2, boolean forceUpdate) {
        new DeviceRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, account2.getUsername(), forceUpdate, ((AccountSession) account2).getAccountType());
    }

    /**
     * Registers devices only when updateDeviceState reports a change. Each account then registers
     * without forcing. A missing push token is logged but does not stop registration.
     */
    void registerDeviceForAccountsIfRequired(Application application, List<Account2> accounts) {
        if (updateDeviceState(application)) {
            for (Account2 account2 : accounts) {
                final AccountSession accountSession = (AccountSession) account2;
                if (TextUtils.isEmpty(getPushToken())) {
                    Telemetry.getInstance().logMessage("phnx_push_token_get_with_null_or_empty_AuthManager_registerDeviceForAccountsIfRequired", getPushToken());
                }
                registerDeviceForAccount(accountSession, false);
            }
        }
    }

    /**
     * Writes one value to every account while holding the AccountSession class lock, so the other
     * bulk setters cannot interleave their writes.
     */
    void setExpiryTime(long expiryTime) {
        List<Account2> accounts = getAllAccounts2();
        synchronized (AccountSession.class) {
            for (Account2 account2 : accounts) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setAppLockBackgroundTime(expiryTime);
            }
        }
    }

    /**
     * Keeps only accounts that have identity cookies. It returns an empty immutable set when the
     * filtered system list is empty.
     */
    @Override
    public Set<Account2> getAllAccounts() {
        Account[] systemAccounts = getAccountsByType();
        if (!Utils.isEmptyArray(systemAccounts)) {
            Set<Account2> accounts = new HashSet<>();
            for (Account account : systemAccounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (accountSession.hasIdentityCookies()) {
                    accounts.add(accountSession);
                }
            }
            return accounts;
        }
        return Collections.emptySet();
    }

    /**
     * Writes back the current username when one is stored and leaves an empty or missing one
     * untouched.
     */
    void clearDeviceSecret(Context context) {
        String username = AccountUtils.getCurrentUsername(context);
        if (!TextUtils.isEmpty(username)) {
            AccountUtils.setCurrentUsername(context, username);
        }
    }

    @Override
    public Intent createSwitchIntent(Context context, Account2 currentAccount) {
        Map<String, Object> params = Telemetry.putLocale(null);
        // An inactive account is treated like no account, so privacy lookups and trap intents then
        // carry no user.
        if (currentAccount != null && !currentAccount.isActive()) {
            currentAccount = null;
        }
        PrivacyAccount trappableAccount =
                getTrapController().asIdentity(currentAccount);
        Uri trapUri = ConsentManager.getInstance(context).getUri(trappableAccount);
        Context appContext = context.getApplicationContext();
        // Cache miss. The fetch only fills the cache for a later call, and this call then checks
        // the account's own traps.
        if (Utils.isEmptyUri(trapUri)) {
            getTrapController().fetchPrivacyUri(appContext, trappableAccount, currentAccount);
            if (currentAccount != null) {
                AccountSession accountSession = (AccountSession) currentAccount;
                if (accountSession.hasIdentityCookies()) {
                    FidoTrapPolicy.FidoTrapInfo fetchedTrapInfo = getTrapController().getFirstTrap(accountSession);
                    // With no stored trap or a blank URL, a fetch is scheduled and the method
                    // falls through to return null.
                    if (fetchedTrapInfo == null || Utils.isNullOrBlankOrNullText(fetchedTrapInfo.getUrl())) {
                        getTrapController().scheduleFetch(appContext, accountSession);
                    } else {
                        // Trap types other than the FIDO upsell become a themed account-trap
                        // intent. The FIDO upsell is shown as a dialog on the current activity
                        // instead, and null is returned.
                        if (!"fidoFirstFactorUpsellTrap".equals(fetchedTrapInfo.getTrapType())) {
                            Uri userSpecificFetchedTrapUri = Uri.parse(fetchedTrapInfo.getUrl());
                            trapUri = new ApiUriBuilder(
                                    userSpecificFetchedTrapUri.buildUpon()).buildThemedUri(context).build();
                            return buildTrapIntent(context, "account", trapUri, currentAccount);
                        } else {
                            Activity activity = getActivityTracker().getActivity();
                            // only show fido upsell if activity is present and is resumed
                            if (activity != null && getAppLifecycleManager().isResumed()) {
                                showFidoUpsell(activity, currentAccount, fetchedTrapInfo);
                            }
                        }
                    }
                }
            }
            return null;
        } else {
            // The params map built from Telemetry.putLocale is used only for this cache-hit event.
            Telemetry.getInstance().logEvent("phnx_trap_retrieval_privacy_cache_hit", params);
        }
        return buildTrapIntent(context, "privacy", trapUri, currentAccount);
    }

    /**
     * Rejects the cookie unless isYahooAccountType is true and the cookie passes validation for
     * the "FS" name. A valid cookie is always saved, and it is broadcast to other apps only when
     * forceUpdate is set.
     */
    void handleFsCookie(String cookie, boolean forceUpdate) {
        // App must be yahoo type in order to share FS cookie
        if (!isYahooAccountType()) {
            return;
        }
        if (!AuthUtils.CookieUtils.isValidCookie(context, "FS", cookie)) {
            return;
        }
        saveFsCookie(cookie);
        if (forceUpdate) {
            broadcastCookieRequest(cookie, null);
        }
    }

    @Override
    public Account2 getAccountByUsername(String username) {
        Account[] accounts = getAccountsByType();
        if (!Utils.isEmptyArray(accounts) && !TextUtils.isEmpty(username)) {
            for (Account account : accounts) {
                String currentUsername = accountManager.getUserData(account, "username");
                String accessToken = accountManager.getUserData(account, AccountSession.accessTokenKey);
                if (!TextUtils.isEmpty(accessToken) && username.equals(currentUsername)) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }


    /**
     * Stored at package level under the "fsc" key without validation. handleFsCookie validates
     * before calling, and getFsCookie validates again on read.
     */
    void saveFsCookie(String fs_cookie) {
        AuthUtils.AppLockPrefs.putPackageString(context, "fsc", fs_cookie);
    }


    /**
     * Parses the ID token, checks the nonce except in the SSO add flow, and then updates the
     * matching account or creates one. Both branches apply the same field writes, setupAccount,
     * and then initAccountState. Returns null on parse failure, nonce mismatch, or when the new
     * account cannot be added.
     */
    Account2 addAccount(String idToken, String accessToken, String refreshToken, Map<String, String> extras) {
        IdTokenClaims idClaims;
        try {
            idClaims = IdTokenClaims.parse(idToken);
        } catch (JSONException e) {
            PhoenixUtils.Logger2.debug(TAG, "addAccount: error parsing jwt " + e.getMessage());
            Telemetry.getInstance().logMessage("phnx_account_manager_add_account_failure", "error parsing jwt: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Telemetry.getInstance().logMessage("phnx_account_manager_add_account_failure", "invalid argument: " + e.getMessage());
            PhoenixUtils.Logger2.debug(TAG, "addAccount: error with argument " + e.getMessage());
            return null;
        }

        // extras must be non-null here. Only the "add_account_by_sso" flow skips nonce
        // verification.
        if (!"add_account_by_sso".equals(extras.get("add_account_flow")) && !verifyNonce(idClaims)) {
            Telemetry.getInstance().logMessage("phnx_account_manager_add_account_failure", "performTokenRequest: failed to verify nonce");
            PhoenixUtils.Logger2.debug(TAG, "performTokenRequest: cannot verify nonce sent");
            return null;
        }
        Account account = findMatchingAccount(idClaims);
        String deviceSecret = extras.get("device_secret");
        String cookies = extras.get("cookies");
        String expiresIn = extras.get("expires_in");

        if (account != null) {
            AccountSession accountSession = new AccountSession(accountManager, account);
            copyTokenFields(accountSession, idClaims);
            setDeviceSecret(accountSession, deviceSecret);
            setIdToken(accountSession, idToken);
            setSessionId(accountSession, accessToken);
            setSessionToken(accountSession, refreshToken);
            setCookies(accountSession, cookies);
            setExpiresIn(accountSession, expiresIn);
            setupAccount(idClaims, accountSession);
            initAccountState(accountSession);
            return accountSession;
        }
        // The token's alias becomes the system account name under the configured account type.
        account = new Account(idClaims.getAlias(), accountType);
        if (addAccountToManager(account)) {
            AccountSession accountSession = new AccountSession(accountManager, account);
            copyTokenFields(accountSession, idClaims);
            setDeviceSecret(accountSession, deviceSecret);
            setIdToken(accountSession, idToken);
            setSessionId(accountSession, accessToken);
            setSessionToken(accountSession, refreshToken);
            setCookies(accountSession, cookies);
            setExpiresIn(accountSession, expiresIn);
            setupAccount(idClaims, accountSession);
            initAccountState(accountSession);
            return accountSession;
        }
        // The failure message names a blank subject when that is the case and is null otherwise.
        Telemetry.getInstance().logMessage("phnx_account_manager_add_account_failure", Utils.isNullOrBlankOrNullText(idClaims.getSubject()) ? "sub(guid) is null or empty" : null);
        return null;
    }

    /**
     * Writes the flag through setAccountLockEnabled on every account while holding the
     * AccountSession class lock.
     */
    void setAllPushEnabled(boolean pushEnabled) {
        List<Account2> accounts = getAllAccounts2();
        synchronized (AccountSession.class) {
            for (Account2 account2 : accounts) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setAccountLockEnabled(pushEnabled);
            }
        }
    }

    /**
     * Converts the absolute expiry in milliseconds into seconds from now. For example, an expiry
     * 3,600,000 ms ahead gives "3600", and a null expiry gives "0". Additional parameters are
     * copied afterwards, so an "expires_in" entry among them overrides the computed value.
     */
    Account2 addAccountFromResponse(TokenResponse tokenResponse) {
        String idToken = tokenResponse.idToken;
        String sessionId = tokenResponse.accessToken;
        String refreshToken = tokenResponse.refreshToken;
        Long expiry = tokenResponse.accessTokenExpirationTime;
        long expiresIn = expiry != null ? (expiry - System.currentTimeMillis()) / 1000 : 0;
        Map<String, String> extras = new HashMap<>();
        extras.put("expires_in", String.valueOf(expiresIn));
        for (Map.Entry<String, String> entry : tokenResponse.additionalParameters.entrySet()) {
            extras.put(entry.getKey(), entry.getValue());
        }
        return addAccount(idToken, sessionId, refreshToken, extras);
    }

    void setAllAppLockState(boolean appLockEnabled) {
        List<Account2> accounts = getAllAccounts2();
        synchronized (AccountSession.class) {
            for (Account2 account2 : accounts) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setAppLockEnabled(appLockEnabled);
            }
        }
    }

    /**
     * addAccountExplicitly returns false, for example when the account already exists. A
     * SecurityException is rethrown wrapped together with the AccountManager.
     */
    boolean addAccountToManager(Account account) {
        try {
            return accountManager.addAccountExplicitly(account, null, null);
        } catch (SecurityException e) {
            throw new AuthenticatorSecurityException(e, accountManager);
        }
    }

    /**
     * Unlike the other bulk setters, this one reads the account list inside the lock.
     */
    void setAllAccountsEnabled(boolean enabled) {
        synchronized (AccountSession.class) {
            List<Account2> accounts = getAllAccounts2();
            for (Account2 account2 : accounts) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setAppProtected(enabled);
            }
        }
    }

    /**
     * The token is always kept in memory, even when null or empty. Accounts are re-subscribed only
     * when a non-null token differs from the last persisted one, so delivering the same token
     * again does not re-subscribe.
     */
    void setPushToken(String token) {
        if (token == null) {
            Telemetry.getInstance().logMessage("phnx_push_token_set_to_null", token);
        } else if (token.length() == 0) {
            Telemetry.getInstance().logMessage("phnx_push_token_set_to_empty", token);
        } else {
            Telemetry.getInstance().logMessage("phnx_push_token_set_to_valid", token);
        }

        pushToken = token;

        String lastReceivedToken = AuthUtils.AppLockPrefs.getPackageString(context, "last_received_push_token");
        if (token != null && !token.equals(lastReceivedToken)) {
            AuthUtils.AppLockPrefs.putPackageString(context, "last_received_push_token", token);
            if (notificationManager != null) {
                subscribeAccountsToPush();
            }
        }
    }

    /**
     * Queues the send only when the ID token flagged phone verification.
     */
    void startSmsVerification(AccountSession accountSession, boolean verifyPhone) {
        if (verifyPhone) {
            Telemetry.getInstance().logEvent("phnx_sms_verification_start", null);
            SmsVerificationService.enqueueSendCode(context, accountSession.getUsername(), accountSession.getAccountType());
        }
    }

    /**
     * Writes the value through setAppLockTimeInterval on every account while holding the
     * AccountSession class lock.
     */
    void setAllBackgroundTime(long backgroundTime) {
        List<Account2> accounts = getAllAccounts2();
        synchronized (AccountSession.class) {
            for (Account2 account2 : accounts) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setAppLockTimeInterval(backgroundTime);
            }
        }
    }

    /**
     * Inactive accounts are skipped, so only active sessions get a profile refresh.
     */
    void startAccountSessions(Application application, List<Account2> accounts) {
        for (Account2 account2 : accounts) {
            AccountSession accountSession = (AccountSession) account2;
            if (accountSession.isActive()) {
                accountSession.refreshProfileIfStale(application);
            }
        }
    }

    /**
     * Works only with AppCompatActivity and does nothing for other activities. If the fragment
     * manager has already saved state, showing a dialog is not allowed, so the upsell is logged as
     * not shown. Traps are cleared only after show returns without throwing.
     */
    void showFidoUpsell(Activity activity, Account2 account, FidoTrapPolicy.FidoTrapInfo trapInfo) {
        if (activity instanceof AppCompatActivity) {
            DialogFragment dialog = getTrapController().createTrapDialog(activity, account, trapInfo);
            if (!((AppCompatActivity) activity).getSupportFragmentManager().isStateSaved()) {
                try {
                    dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "FidoUpsellDialog");
                    ((AccountSession) account).clearAccountTraps();
                } catch (UnsupportedOperationException e) {
                    // On UnsupportedOperationException the activity class and its resolved Phoenix
                    // theme are logged, and the traps are kept.
                    String themeName = UiUtils.ThemeUtils.resolveThemeAttribute(activity, R.attr.phoenixTheme).string.toString();
                    Telemetry.getInstance().logMessage("phnx_fido_upsell_unsupported_operation_exception",
                            "top_activity: " + activity.getClass().getCanonicalName() + ", theme: " + Telemetry.ThemeMapper.toPhoenixTheme(themeName));
                }
            } else {
                Telemetry.getInstance().logMessage("phnx_fido_upsell_not_shown", "phnx_app_is_in_background");
            }
        }
    }

    /**
     * Builds 32 characters, each drawn uniformly from the 62-symbol alphabet, and stores the
     * result in the nonce field for the next verifyNonce call.
     */
    String generateNonce() {
        char[] newNonce = new char[32];
        for (int idx = 0; idx < newNonce.length; ++idx) {
            newNonce[idx] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        nonce = new String(newNonce);
        return nonce;
    }

    /**
     * Seeds a new or updated session from the aggregate values of all accounts. The session itself
     * is already registered with AccountManager at this point, so its own stored values take part
     * in those aggregates.
     */
    void initAccountState(AccountSession accountSession) {
        accountSession.setAccountLockEnabled(isAccountLockEnabled(context));
        accountSession.setAppLockEnabled(isAppLockEnabled(context));
        accountSession.setAppLockTimeInterval(getAccountLockInterval(context));
        accountSession.setAppLockBackgroundTime(getBackgroundTime(context));
        accountSession.setSecurityParameterBackedUp(true);
    }

    /**
     * Same filter as getAccountByUsername: the guid must match and the access token must be
     * non-empty. Returns null for an empty guid.
     */
    Account2 findAccountByGuid(String guid) {
        Account[] accounts = getAccountsByType();
        if (!Utils.isEmptyArray(accounts) && !TextUtils.isEmpty(guid)) {
            for (Account account : accounts) {
                String currentGuid = accountManager.getUserData(account, "guid");
                String accessToken = accountManager.getUserData(account, AccountSession.accessTokenKey);
                if (!TextUtils.isEmpty(accessToken) && guid.equals(currentGuid)) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }

    /**
     * The SDK check comes first so that PackageManager.isInstantApp, which needs API 26, is never
     * called on older devices. Saving is also skipped while the authenticator monitor reports work
     * in progress or when the resource flag is off.
     */
    synchronized void saveCachedAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !AuthenticatorMonitor.isInProgress() &&
                context.getResources().getBoolean(R.bool.phoenix_test_legacy_build) &&
                !context.getPackageManager().isInstantApp()) {

            Account[] accounts = getAccountsByType();
            List<CachedAccount> cachedAccounts = new ArrayList<>();
            CachedAccount cachedAccount;

            for (Account account : accounts) {
                String guid = accountManager.getUserData(account, "guid");
                String idToken = accountManager.getUserData(account, "id_token");
                String deviceSecret = accountManager.getUserData(account, "device_secret");
                String isAutoLoggedIn = accountManager.getUserData(account, AccountSession.v2EnabledKey);
                String deviceSessionValid = accountManager.getUserData(account, "device_session_valid");

                // Only accounts with guid, ID token and device secret all present are cached. A
                // missing session-valid or auto-login flag is stored as true, while "false" is
                // stored as false.
                if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(deviceSecret)) {
                    cachedAccount = new CachedAccount(guid, idToken, deviceSecret,
                            TextUtils.isEmpty(deviceSessionValid) || Boolean.parseBoolean(deviceSessionValid),
                            TextUtils.isEmpty(isAutoLoggedIn) || Boolean.parseBoolean(isAutoLoggedIn));
                    cachedAccounts.add(cachedAccount);
                }
            }
            String cachedAccountsList = AccountListCache.serializeAccounts(cachedAccounts);
            AuthUtils.AppLockPrefs.putPhoenixString(context, "phnx_cached_accounts_list", cachedAccountsList);
        }
    }

    /**
     * Matches on username only and, unlike getAccountByUsername, does not require an access token.
     */
    Account2 findAccountByUsername(String username) {
        Account[] accounts = getAccountsByType();
        if (!Utils.isEmptyArray(accounts) && !TextUtils.isEmpty(username)) {
            for (Account account : accounts) {
                String currentUsername = accountManager.getUserData(account, "username");
                if (username.equals(currentUsername)) {
                    return new AccountSession(accountManager, account);
                }
            }
        }
        return null;
    }

    /**
     * Counterpart of saveCachedAccounts under the same SDK, flag and instant-app guards. Each
     * cached entry is re-added under its token alias, and entries whose addAccountToManager
     * returns false are left untouched.
     */
    synchronized void recoverAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.getResources().getBoolean(R.bool.phoenix_test_legacy_build) &&
                !context.getPackageManager().isInstantApp()) {

            List<CachedAccount> cachedAccounts = getCachedAccounts();

            for (CachedAccount cachedAccount : cachedAccounts) {
                try {
                    IdTokenClaims idTokenClaims = IdTokenClaims.parse(cachedAccount.getIdToken());
                    Account newAccount = new Account(idTokenClaims.getAlias(), accountType);
                    AccountSession accountSession = new AccountSession(accountManager, newAccount);
                    if (addAccountToManager(newAccount)) {
                        accountSession.setIdToken(cachedAccount.getIdToken());
                        accountSession.setDeviceSecret(cachedAccount.getDeviceSecret());
                        accountSession.setAppEnabled(cachedAccount.getAutoLoggedIn());
                        accountSession.setDeviceSessionValid(cachedAccount.getDeviceSessionValidState());
                        copyTokenFields(accountSession, idTokenClaims);
                    }
                } catch (JSONException e) {
                    PhoenixUtils.Logger2.debug(TAG, "failed to decode IDToken in account auto-recovery flow");
                }
            }
        }
    }

    /**
     * Keeps only accounts whose type fully matches the configured pattern. If isCausedBy reports a
     * DeadObjectException, an empty array is returned. Any other runtime exception is rethrown.
     */
    Account[] getAccountsByType() {
        try {
            Account[] accounts = accountManager.getAccountsByType(accountType);
            List<Account> filteredAccounts = new ArrayList<>();
            Pattern pattern = Pattern.compile(PhoenixPreconditions.INSTANCE.getAccountTypePattern());
            for (Account account : accounts) {
                PhoenixUtils.Logger2.verbose("Accepted type", PhoenixPreconditions.INSTANCE.getAccountTypePattern());
                // matches() requires the whole type string to fit the pattern, not just a prefix
                // of it.
                if (pattern.matcher(account.type).matches()) {
                    filteredAccounts.add(account);
                }
            }
            return filteredAccounts.toArray(new Account[0]);
        } catch (RuntimeException e) {
            if (UiUtils.isCausedBy(e, DeadObjectException.class)) {
                Telemetry.getInstance().logMessage("phnx_dead_object_exception","DeadObjectException in getAccountsByType");
                return new Account[0];
            }
            throw e;
        }
    }

    void setSessionId(AccountSession accountSession, String accessToken) {
        accountSession.setAccessToken(accessToken);
    }

    /**
     * Returns accounts whose stored ID token is empty, as fresh AccountSession wrappers. It
     * returns an immutable empty list when there are no accounts.
     */
    List<Account2> getAccountsWithoutToken() {
        Account[] systemAccounts = getAccountsByType();
        if (!Utils.isEmptyArray(systemAccounts)) {
            List<Account2> accounts = new ArrayList<>();
            for (Account account : systemAccounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (TextUtils.isEmpty(accountSession.getIdToken())) {
                    accounts.add(accountSession);
                }
            }
            return accounts;
        }
        return Collections.emptyList();
    }

    void setCookies(AccountSession accountSession, String cookieString) {
        accountSession.setCookies(cookieString);
    }

    ActivityHolder getActivityTracker() {
        return activityTracker;
    }

    void setExpiresIn(AccountSession accountSession, String expiresIn) {
        accountSession.setCredentialsExpiry(expiresIn);
    }

    /**
     * Wraps every filtered account with no further check, in the order the system returns them.
     * The first-match loops above depend on that order.
     */
    List<Account2> getAllAccounts2() {
        Account[] systemAccounts = getAccountsByType();
        if (!Utils.isEmptyArray(systemAccounts)) {
            List<Account2> accounts = new ArrayList<>();
            for (Account account : systemAccounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                accounts.add(accountSession);
            }
            return accounts;
        }
        return Collections.emptyList();
    }

    void setIdToken(AccountSession accountSession, String idToken) {
        accountSession.setIdToken(idToken);
    }

    /**
     * Requires both identity cookies and a non-empty identity access token. An account with
     * cookies but no token therefore appears neither here nor in getSignedOutAccounts.
     */
    List<Account2> getSignedInAccounts() {
        Account[] systemAccounts = getAccountsByType();
        if (!Utils.isEmptyArray(systemAccounts)) {
            List<Account2> accounts = new ArrayList<>();
            for (Account account : systemAccounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (accountSession.hasIdentityCookies() && !TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
                    accounts.add(accountSession);
                }
            }
            return accounts;
        }
        return Collections.emptyList();
    }

    /**
     * The username stored here comes from the alias, which findMatchingAccount later compares when
     * the subject is blank.
     */
    void copyTokenFields(AccountSession accountSession, IdTokenClaims idToken) {
        accountSession.setFirstName(idToken.getGivenName());
        accountSession.setLastName(idToken.getFamilyName());
        accountSession.setNickname(idToken.getNickname());
        accountSession.setGuid(idToken.getSubject());
        accountSession.setIssuer(idToken.getIssuer());
        accountSession.setFullName(idToken.getName());
        accountSession.setEmail(idToken.getEmail());
        accountSession.setElsid(idToken.getElsid());
        accountSession.setEsid(idToken.getEsid());
        accountSession.setUsername(idToken.getAlias());
        accountSession.setBrand(idToken.getBrand());
        accountSession.setYid(idToken.getYid());
        accountSession.setImageUri(idToken.getProfileImage());
        accountSession.setRegistrationTime(idToken.getReg());
    }

    List<Account2> getSignedOutAccounts() {
        Account[] systemAccounts = getAccountsByType();
        if (!Utils.isEmptyArray(systemAccounts)) {
            List<Account2> accounts = new ArrayList<>();
            for (Account account : systemAccounts) {
                AccountSession accountSession = new AccountSession(accountManager, account);
                if (!accountSession.hasIdentityCookies()) {
                    accounts.add(accountSession);
                }
            }
            return accounts;
        }
        return Collections.emptyList();
    }

    void setSessionToken(AccountSession accountSession, String sessionToken) {
        accountSession.setRefreshToken(sessionToken);
    }

    /**
     * The first account with a non-zero background time wins. Otherwise the stored preference is
     * used, which defaults to 0.
     */
    long getBackgroundTime(Context context) {
        for (Account2 account2 : getAllAccounts2()) {
            AccountSession accountSession = (AccountSession) account2;
            if (accountSession.getAppLockBackgroundTime() != 0) {
                return accountSession.getAppLockBackgroundTime();
            }
        }
        return getAppBackgroundTime(context);
    }

    /**
     * Writes the given secret to every account returned by getAllAccounts2 while holding the
     * AccountSession class lock.
     */
    void setDeviceSecret(AccountSession accountSessionCurr, String deviceSecret) {
        synchronized (AccountSession.class) {
            for (Account2 account2 : getAllAccounts2()) {
                AccountSession accountSession = (AccountSession) account2;
                accountSession.setDeviceSecret(deviceSecret);
            }
        }
    }

    /**
     * Sends an ordered broadcast guarded by a permission. With a cookie it shares the value. With
     * an empty cookie it asks for one, and the result receiver hands any reply to handleFsCookie.
     * The condition is closed before sending, so a caller waiting on it blocks until the receiver
     * opens it.
     */
    void broadcastCookieRequest(final String cookie, final ConditionVariable condition) {
        if (condition != null) {
            condition.close();
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the request case acts on the result. Passing forceUpdate false to
                // handleFsCookie stops a received cookie from being broadcast again.
                if (TextUtils.isEmpty(cookie)) {
                    if (condition != null) {
                        condition.open();
                    }
                    String response = this.getResultExtras(true).getString("fsc");
                    handleFsCookie(response, false);
                }
            }
        };
        Bundle payload = new Bundle();
        payload.putString("cn", "fsc");
        if (!TextUtils.isEmpty(cookie)) {
            payload.putString("cv", cookie);
        }
        Intent intentPartner = new Intent();
        intentPartner.setAction("com.yahoo.android.account.cookie");
        // The null scheduler runs the receiver on the main thread. -1 is the initial result code,
        // and the payload bundle becomes the initial result extras.
        context.sendOrderedBroadcast(intentPartner, "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP",
                receiver, null, -1, null, payload);
    }

    AppLifecycleObserver getAppLifecycleManager() {
        return lifecycleManager;
    }

    /**
     * Reads and clears the stored nonce before comparing. The token's nonce is compared with it
     * only when the issuer URI has an authority and a nonce was generated.
     */
    boolean verifyNonce(IdTokenClaims idToken) {
        Uri issuer = Uri.parse(idToken.getIssuer());
        String currentNonce = nonce;
        nonce = null;
        if (issuer != null && issuer.getAuthority() != null && currentNonce != null) {
            return currentNonce.equals(idToken.getNonce());
        }
        return true;
    }

    /**
     * Reads the list that saveCachedAccounts serialised. Parsing is left to AccountListCache.
     */
    List<CachedAccount> getCachedAccounts() {
        String cachedAccountsList = AuthUtils.AppLockPrefs.getPhoenixString(context, "phnx_cached_accounts_list");
        return AccountListCache.parseAccounts(cachedAccountsList);
    }

    /**
     * Uses getAllAccounts, so only accounts with identity cookies that are also active are forced
     * through device registration and subscribed. notificationManager must be non-null, which
     * setPushToken checks before calling.
     */
    void subscribeAccountsToPush() {
        for (Account2 account : getAllAccounts()) {
            if (account.isActive()) {
                if (TextUtils.isEmpty(getPushToken())) {
                    Telemetry.getInstance().logMessage("phnx_push_token_get_with_null_or_empty_AuthManager_watchNotificationsForLoggedInAccounts", getPushToken());
                }
                registerDeviceForAccount(account, true);
                notificationManager.subscribe(account);
            }
        }
    }

    String getCachedUsername() {
        return AuthUtils.AppLockPrefs.getPhoenixString(context, "phnx_cached_username");
    }

    /**
     * Returns the first non-empty device secret found across accounts, or an empty string.
     */
    String getFirstNonEmptyName() {
        for (Account2 account2 : getAllAccounts2()) {
            String name = ((AccountSession) account2).getDeviceSecret();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Re-validates the stored value on every read and returns null rather than an invalid cookie.
     */
    String getFsCookie() {
        String fs_value = AuthUtils.AppLockPrefs.getPackageString(context, "fsc");
        if (AuthUtils.CookieUtils.isValidCookie(context, "FS", fs_value)) {
            return fs_value;
        }
        return null;
    }

    String getCookieString() {
        return getFsCookie();
    }
}
