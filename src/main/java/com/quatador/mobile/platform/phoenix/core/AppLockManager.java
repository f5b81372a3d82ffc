package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executor;

/**
 * Manages the app lock state and the system authentication prompts.
 */
class AppLockManager {

    private static AppLockManager instance;

    private AppLockManager() {
    }

    private static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
    }

    static AppLockManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    // #region Helper functions
    private void saveAccountLock(Context context, boolean enabled) {
        AuthUtils.AppLockPrefs.putPhoenixBoolean(context, "account_lock", enabled);
        AuthUtils.AppLockPrefs.putPackageBoolean(context, AuthUtils.AppLockPrefs.accountPrefKey, enabled);
        AuthUtils.AppLockPrefs.putPackageBoolean(context, AuthUtils.AppLockPrefs.accountDeviceKey, false);
    }

    private void saveBackgroundTime(Context context, long t) {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "app_background_time", t);
        AuthUtils.AppLockPrefs.putPackageLong(context, "allts", t);
    }

    private void saveAppLock(Context context, boolean enabled) {
        AuthUtils.AppLockPrefs.putPhoenixBoolean(context, "app_lock", enabled);
        AuthUtils.AppLockPrefs.putPackageBoolean(context, AuthUtils.AppLockPrefs.appLockPrefKey, enabled);
    }

    /**
     * Save the app lock interval to the preferences
     */
    private void saveAppLockInterval(Context context, long ms) {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "app_lock_interval", ms);
        if (ms == TimeInterval.FIFTEEN_SECONDS.getMillis()) {
            AuthUtils.AppLockPrefs.putPackageLong(context, "lt", 200L);
        } else {
            AuthUtils.AppLockPrefs.putPackageLong(context, "lt", ms);
        }
    }
    // #endregion

    void authenticateWithPrompt(
            Activity activity,
            BiometricPrompt.Builder builder,
            BiometricPrompt.AuthenticationCallback authenticationCallback
    ) {
        final String title = activity.getResources().getString(StringResourceIds.appLockTitle);
        final String description = activity.getResources().getString(StringResourceIds.appLockDescription);

        BiometricPrompt prompt = builder
                .setDeviceCredentialAllowed(true)
                .setTitle(title)
                .setDescription(description)
                .build();
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final Executor executor = new MainThreadExecutor();

        prompt.authenticate(cancellationSignal, executor, authenticationCallback);
    }

    /**
     * An executor running the task on the UI thread.
     */
    static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    }

    boolean isCredentialAvailable(Context context) {
        // Below API 29, the confirm-credential screen must be resolvable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager != null
                    && UiUtils.isPackageInstalled(context, keyguardManager.createConfirmDeviceCredentialIntent("", ""));
        }
    }

    /**
     * Gets the stored background time
     * @return the time at which the app was backgrounded
     */
    /** The app recorded going to the background and has not been unlocked since. */
    boolean isAppInBackground(Context context) {
        return getBackgroundTime(context) > 0;
    }

    long getBackgroundTime(Context context) {
        return ((AuthManager) AuthManager.getInstance(context)).getBackgroundTime(context);
    }

    /**
     * Gets elapsed realtime
     * @return the devices elapsed realtime
     */
    long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Gets the lock interval
     * @param context the app context
     * @return App lock interval
     */
    long getLockInterval(Context context) {
        return ((AuthManager) AuthManager.getInstance(context)).getAccountLockInterval(context);
    }

    /**
     * Determine account lock status.
     * @param context the app context
     * @return true if account lock enabled, false otherwise or if device is not secure
     */
    boolean isAccountLockEnabled(Context context) {
        return isDeviceSecure(context) && ((AuthManager) AuthManager.getInstance(context)).isAccountLockEnabled(context);
    }

    /**
     * Determine the app lock status.
     * @param context the app context
     * @return true if app lock is enabled, false otherwise or if device is not secure
     */
    boolean isAppLockEnabled(Context context) {
        return isDeviceSecure(context) && ((AuthManager) AuthManager.getInstance(context)).isAppLockEnabled(context);
    }

    /**
     * Determine whether device is secure and whether the app is in device lock mode.
     * @param context the app context
     * @return true if the device is device secure and device lock is enabled
     */
    boolean isDeviceLockEnabled(Context context) {
        return isDeviceSecure(context) && ((AuthManager) AuthManager.getInstance(context)).hasAnyPendingAccount();
    }

    /**
     * Determine whether device is secure (has a PIN/pattern/password/FP lock) or not
     * @param context the application context
     * @return true if the device is device secure and false otherwise
     */
    boolean isDeviceSecure(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    void markAppBackgrounded(Context context) {
        setBackgroundTime(context, SystemClock.elapsedRealtime());
    }

    /**
     * Helper to perform the steps needed to lock the app if needed.
     */
    void lockAppIfNeeded(Context context) {
        if (isCredentialAvailable(context) && shouldShowAppLock(context)) {
            launchAppLockActivity(context);
            setAppLockEnabled(context, true);
        }
    }


    void setAccountLock(Context context, boolean enabled) {
        ((AuthManager) AuthManager.getInstance(context)).setAllPushEnabled(enabled);
        saveAccountLock(context, enabled);
    }

    /**
     * Saves the background time
     * @param context the application context
     * @param t the background time being saved
     */
    void setBackgroundTime(Context context, long t) {
        ((AuthManager) AuthManager.getInstance(context)).setExpiryTime(t);
        saveBackgroundTime(context, t);
    }


    /**
     * Setters
     */
    void setAppLock(Context context, boolean enabled) {
        ((AuthManager) AuthManager.getInstance(context)).setAllAppLockState(enabled);
        saveAppLock(context, enabled);
    }

    void setAppLockEnabled(Context context, boolean enabled) {
        ((AuthManager) AuthManager.getInstance(context)).setAllAccountsEnabled(enabled);
    }

    void setAppLockInterval(Context context, long ms) {
        ((AuthManager) AuthManager.getInstance(context)).setAllBackgroundTime(ms);
        saveAppLockInterval(context, ms);
    }

    /**
     * Helper to determine whether app lock should be shown because the lock interval has passed.
     * Note: This method also handles the case when the user has backgrounded the app and re-opens it within the lock interval.
     *
     * @param context the application context
     * @return true if the app should be locked
     */
    boolean shouldShowAppLock(Context context) {
        if (isDeviceLockEnabled(context)) {
            return true;
        }
        if (isAppLockEnabled(context)) {
            final long elapsedAfterBackground = getElapsedRealtime();

            final long lockTime = getLockInterval(context);
            final long backgroundTime = getBackgroundTime(context);
            final long pushTime = elapsedAfterBackground - backgroundTime;

            if (pushTime < 0) {
                return true;
            } else if (pushTime > lockTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the app lock screen from the top activity, or as a new task if there is none.
     */
    void launchAppLockActivity(Context context) {
        Activity currAppCompatActivity = ((AuthManager)AuthManager.getInstance(context)).getActivityTracker().getActivity();
        if (currAppCompatActivity == null) {
                Intent appLockIntent = new Intent(context, AppLockActivity.class);
                appLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appLockIntent);
        } else {
            Intent appLockIntent = new Intent(currAppCompatActivity, AppLockActivity.class);
            currAppCompatActivity.startActivity(appLockIntent);
        }
    }


    /**
     * Call biometric prompt to authenticate
     * @param activity the activity from which authentication is called
     */
    void authenticateWithBiometrics(Activity activity, BiometricPrompt.AuthenticationCallback authenticationCallback) {
        authenticateWithPrompt(activity, BiometricPromptFactory.createBuilder(activity), authenticationCallback);
    }

    /**
     * Call KeyguardManager to authenticate with pin/pattern/password
     * @param activity the activity from which authentication is called
     * @param requestAuthResultCode result code for onActivityResult
     */
    void authenticateWithSystemLock(Activity activity, int requestAuthResultCode) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        final String title = activity.getResources().getString(StringResourceIds.appLockTitle);
        final String description = activity.getResources().getString(StringResourceIds.appLockDescription);

        if (km != null) {
            try {
                activity.startActivityForResult(km.createConfirmDeviceCredentialIntent(title, description), requestAuthResultCode);
            } catch (ActivityNotFoundException e) {
                // No activity can show the system lock screen.
                Telemetry.getInstance().logMessage("phnx_app_lock_system_lock_not_shown", e.getLocalizedMessage());
            }
        }
    }
}
