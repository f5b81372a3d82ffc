/*
 * Blocks the app until the user passes the device lock. On creation, if the device has a secure
 * lock and no prompt is already pending, it starts authentication: biometrics on Q and later,
 * otherwise the system lock with request code 100. Either success path logs the event, clears the
 * waiting flag, turns app lock off and finishes. Back shows a toast while the device is secure and
 * otherwise closes. The screen also closes on resume if the device is no longer secure. The
 * waiting flag survives recreation, so a rotated screen does not open a second prompt.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;

public class AppLockActivity extends BaseActivity {

    private AppLockManager biometricHelper;
    /**
     * True while a lock prompt is pending; it is saved in the instance state and reset only on a
     * successful unlock.
     */
    private boolean isWaitingForCredential = false;

    OnBackPressedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Read before super.onCreate so the restored flag is set before the automatic-prompt
            // check below.
            isWaitingForCredential = savedInstanceState.getBoolean("is_waiting_for_credential");
        }

        super.onCreate(savedInstanceState);

        setContentView(LayoutAndViewIds.appLockLayout);
        biometricHelper = AppLockManager.getInstance();

        CharSequence appLabel = AccountUtils.getAppLabel(this);
        ((TextView) findViewById(ViewIds.messageText)).setText(getString(StringResourceIds.appLockMessage, appLabel));
        ((TextView) findViewById(ViewIds.promptText)).setText(getString(StringResourceIds.appLockPrompt, appLabel));
        findViewById(ViewIds.unlockButton).setOnClickListener(this::onUnlockClicked);

        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (biometricHelper.isDeviceSecure(AppLockActivity.this)) {
                    showLockedToast();
                } else {
                    AppLockActivity.this.finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // In multi-window mode no prompt starts automatically; the unlock button still calls
        // startBiometricAuth.
        if (isInMultiWindowMode()) {
            return;
        }

        if (biometricHelper.isDeviceSecure(this)) {
            // Only the first creation starts a prompt; a recreation while waiting leaves the flag
            // true and starts none.
            if (!isWaitingForCredential) {
                isWaitingForCredential = true;
                startBiometricAuth();
            }
        }
    }

    private void showLockedToast() {
        Toast.makeText(AppLockActivity.this, StringResourceIds.appLockedToast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_waiting_for_credential", isWaitingForCredential);
    }

    void startBiometricAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricHelper.authenticateWithBiometrics(this, createBiometricCallback());
        } else {
            // 100 is the request code matched in onActivityResult.
            biometricHelper.authenticateWithSystemLock(this, 100);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Telemetry.getInstance().logEvent("phnx_app_lock_resolved", null);
                isWaitingForCredential = false;
                // App lock is turned off before finishing, so the lock screen ends only after this
                // successful check.
                AppLockManager.getInstance().setAppLockEnabled(getApplicationContext(), false);
                finish();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the flag true and the screen open; the user can retry
        // with the unlock button.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Telemetry.getInstance().logEvent("phnx_app_lock_resolved", null);
                isWaitingForCredential = false;
                AppLockManager.getInstance().setAppLockEnabled(getApplicationContext(), false);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the device has no secure lock, nothing can unlock this screen, so it closes itself on
        // resume.
        if (!biometricHelper.isDeviceSecure(this)) {
            finish();
        }
    }

    private void onUnlockClicked(View unlockButton) {
        startBiometricAuth();
    }

    /**
     * Static accessor to the private biometricHelper field.
     */
    static AppLockManager getBiometricHelper(AppLockActivity appLockActivity) {
        return appLockActivity.biometricHelper;
    }

    /**
     * Static setter for the private waiting flag.
     */
    static void setWaitingForCredential(AppLockActivity appLockActivity, boolean isWaiting) {
        appLockActivity.isWaitingForCredential = isWaiting;
    }

    /**
     * Static forwarder to the private showLockedToast.
     */
    static void showLockedToast(AppLockActivity appLockActivity) {
        appLockActivity.showLockedToast();
    }
}
