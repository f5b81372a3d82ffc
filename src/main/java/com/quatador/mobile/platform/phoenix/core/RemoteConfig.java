/*
 * Reads Phoenix settings and feature flags from ConfigProvider, using the context the singleton
 * was first created with. Most getters read the "configuration" object of the
 * "com.quatador.mobile.platform.phoenix" snapshot and fall back to a fixed default when it or the
 * key is missing. Key rotation and the comet endpoint flag come from the default snapshot instead.
 * isFeatureEnabled sends each FeatureFlag to its check, and the per-app checks compare the package
 * name against allow or deny lists. Nothing is cached; each call reads the configuration again.
 */
package com.quatador.mobile.platform.phoenix.core;

import config.ConfigProvider;
import config.ConfigSession;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin class for reading Phoenix configuration values
 */
class RemoteConfig {

    private final Context appContext;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile RemoteConfig instance;

    private RemoteConfig(final Context context) {
        this.appContext = context;
    }

    enum FeatureFlag {
        QR_SCANNING,
        DCR_CLIENT_REGISTRATION,
        DCR_CLIENT_ASSERTION,
        DCR_KEY_ROTATION_ENABLED,
        APP_ATTESTATION_NONCE_ENABLED,
        USE_NEW_COMET_ENDPOINT, // This flag is to determine whether to use old comet endpoint or new one
        UNDEFINED;
    }

    /*package*/
    static RemoteConfig getInstance(final Context context) {
        // Only the first context passed is ever kept; later calls ignore their argument.
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when no session exists for "com.quatador.mobile.platform.phoenix", and each getter
     * below then returns its default.
     */
    private JSONObject getConfiguration() {
        ConfigProvider configProvider = ConfigProvider.getInstance(appContext);
        final ConfigSession session = configProvider.getSnapshot("com.quatador.mobile.platform.phoenix");
        if (session != null) {
            return session.getJsonObject("configuration");
        } else {
            return null;
        }
    }

    /**
     * Matching ignores case: package com.example.app with list ["COM.EXAMPLE.APP"] returns true. A
     * missing configuration or list counts as not listed.
     */
    private boolean isAppInList(final String listKey) {
        JSONObject config = getConfiguration();
        if (config == null) {
            return false;
        }

        JSONArray enabledApps = config.optJSONArray(listKey);
        if (enabledApps == null) {
            return false;
        }
        String currentAppName = appContext.getPackageName();

        for (int i = 0; i < enabledApps.length(); i++) {
            String app = enabledApps.optString(i);
            if (currentAppName.equalsIgnoreCase(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the same way as isAppInList on "qr_scanning_enabled_apps", but that list is an allow
     * list, so when it is missing QR scanning is off.
     */
    private boolean isQrScanningEnabledForApp() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return false;
        }

        JSONArray enabledApps = config.optJSONArray("qr_scanning_enabled_apps");
        if (enabledApps == null) {
            return false;
        }
        String currentAppName = appContext.getPackageName();

        for (int i = 0; i < enabledApps.length(); i++) {
            String app = enabledApps.optString(i);
            if (currentAppName.equalsIgnoreCase(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the whole-number percentage into a fraction: the default 10 gives 0.10f, and a
     * configured 25 gives 0.25f.
     */
    float getCredentialRefreshPercentage() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return 0.10f;
        }
        int percentage = config.optInt("app_credentials_remaining_valid_percentage_for_refresh", 10);
        return percentage / 100.0f;
    }

    int getRetryIntervalMillis() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return 2500;
        }
        return config.optInt("app_credentials_retry_interval_in_milliseconds", 2500);
    }

    long getAutoSignInDialogDisplayMillis() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return 10000L;
        }
        // The configuration holds seconds and the method returns milliseconds, so the default 10
        // gives 10000L.
        return 1000L * config.optInt("auto_sign_in_dialog_display_time_in_seconds", 10);
    }

    /**
     * Any failure, such as a missing "dcrKeyRotationConfig" string or key, gives the default of
     * 2419200 seconds, which is 28 days times 86400.
     */
    long getKeyRotationInterval() {
        try {
            JSONObject config = new JSONObject(ConfigProvider.getInstance(appContext).getDefaultSnapshot().getString("dcrKeyRotationConfig", null));
            return config.getLong("phnx_dcr_key_rotation_interval");
        } catch (Exception ex) {
            // Default - 4 weeks, in seconds
            return 2419200L;
        }
    }

    int getRetryColdDownSeconds() {
        JSONObject config = getConfiguration();
        if (config == null) {
            return 3600;
        }
        return config.optInt("retryColdDownTime", 3600);
    }

    /**
     * Returns a new list that is never null; it is empty when nothing is configured.
     */
    List<String> getWebViewAllowList() {
        List<String> uriList = new ArrayList<>();

        JSONObject config = getConfiguration();
        if (config == null) {
            return uriList;
        }

        JSONArray uriArray = config.optJSONArray("webViewHostsAllowList");
        if (uriArray == null) {
            return uriList;
        }

        for (int i = 0; i < uriArray.length(); i++) {
            uriList.add(uriArray.optString(i));
        }

        return uriList;
    }

    int getIdentityRefreshThresholdSeconds() {
        JSONObject identityConfiguration = getConfiguration();
        if (identityConfiguration == null) {
            return 300; // 5 mins
        }
        return identityConfiguration.optInt("identity_credentials_refresh_threshold_in_seconds", 300);
    }

    long getPrivacyConsentRefreshHours() {
        JSONObject privacyConfigObject = getConfiguration();
        if (privacyConfigObject == null) {
            return 6;
        }
        return privacyConfigObject.optLong("privacy_consent_refresh_periodic_request_in_hours", 6);
    }

    /**
     * Enabled only when the parsed value equals 1; any parse or lookup failure means disabled.
     */
    boolean isDcrKeyRotationEnabled() {
        try {
            JSONObject config = new JSONObject(ConfigProvider.getInstance(appContext).getDefaultSnapshot().getString("dcrKeyRotationConfig", null));
            return config.getInt("phnx_dcr_key_rotation_enabled") == 1;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * UNDEFINED, and any flag without its own case, returns false.
     */
    boolean isFeatureEnabled(final FeatureFlag feature) {
        switch (feature) {
            case QR_SCANNING:
                return isQrScanningEnabledForApp();
            case DCR_CLIENT_ASSERTION:
                return isFeatureEnabledForApp(FeatureFlag.DCR_CLIENT_ASSERTION);
            case DCR_CLIENT_REGISTRATION:
                return isFeatureEnabledForApp(FeatureFlag.DCR_CLIENT_REGISTRATION);
            case DCR_KEY_ROTATION_ENABLED:
                return isDcrKeyRotationEnabled();
            case APP_ATTESTATION_NONCE_ENABLED:
                return isFeatureEnabledForApp(FeatureFlag.APP_ATTESTATION_NONCE_ENABLED);
            case USE_NEW_COMET_ENDPOINT:
                return isNewCometEndpointEnabled();
            case UNDEFINED:
            default:
                return false;
        }
    }

    /**
     * Unlike the list-based checks, this flag defaults to true when the key is absent.
     */
    boolean isNewCometEndpointEnabled () {
        return ConfigProvider.getInstance(appContext).getDefaultSnapshot().getBoolean("use_new_comet_endpoint_android", true);
    }

    /**
     * These are deny lists: an app is enabled unless it is listed, and a missing configuration
     * enables all three. DCR_CLIENT_ASSERTION is also disabled for apps on the registration deny
     * list, so turning off registration turns off assertion too.
     */
    boolean isFeatureEnabledForApp(final FeatureFlag feature) {
        switch(feature) {
            case DCR_CLIENT_ASSERTION:
                if (isAppInList("dcr_registration_disabled_apps")) {
                    return false;
                }
                return !isAppInList("dcr_assertion_disabled_apps");
            case DCR_CLIENT_REGISTRATION:
                return !isAppInList("dcr_registration_disabled_apps");
            case APP_ATTESTATION_NONCE_ENABLED:
                return !isAppInList("app_attestation_disabled_apps");
            default:
                return false;
        }
    }

    /**
     * Mark the configuration migration for Phoenix as done.
     */
    void markMigrationDone() {
        ConfigProvider configProvider = ConfigProvider.getInstance(appContext);
        configProvider.addOverride("com.quatador.mobile.platform.phoenix", "1");
    }

}
