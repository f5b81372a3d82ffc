/*
 * Shows switches for the account lock and the app lock, plus a radio group for the app-lock
 * timeout, all stored through the AppLockManager singleton. Turning a lock on saves it at once.
 * Turning a lock off first asks for system-lock authentication with request code 123 for the
 * account lock or 234 for the app lock, and onActivityResult saves the change only on RESULT_OK.
 * onResume reads the stored state back into the switches, which also undoes a switch flip that
 * authentication rejected. When the device is secure but no credential is available, onResume
 * turns both locks off and disables the controls.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class SecurityActivity extends BaseActivity {

    Toolbar toolbar;

    /**
     * This field holds the single AppLockManager instance. It manages the account lock, the app
     * lock and the app-lock interval, not just the account lock.
     */
    AppLockManager accountLockManager;

    SwitchCompat accountLockSwitch;
    SwitchCompat appLockSwitch;
    LinearLayout timeoutLayout;
    RadioGroup timeoutGroup;

    private void onAccountLockSwitchClicked(View view) {
        toggleAccountLock((SwitchCompat) view);
    }

    private void onAppLockSwitchClicked(View view) {
        toggleAppLock((SwitchCompat) view);
    }

    private void onTimeoutChecked(RadioGroup group, int resourceId) {
        setAppLockTimeout(resourceId);
    }

    private void onNavigationClicked(View view) {
        finish();
    }

    private void setUpToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }

    /**
     * By the time the click listener runs, the switch has already flipped, so isChecked() gives
     * the state the user wants. A false value means an off request, and that waits for
     * authentication.
     */
    public void toggleAccountLock(SwitchCompat lockSwitch) {
        if (!accountLockManager.isDeviceSecure(this)) {
            DialogHelper.showSecuritySettingsAlert(this);
            // Without a secure device, the switch is forced back off and nothing is saved.
            lockSwitch.setChecked(false);
        } else if (!lockSwitch.isChecked()) {
            // The 123 here has to match the account-lock branch of onActivityResult.
            accountLockManager.authenticateWithSystemLock(this, 123);
        } else {
            Telemetry.getInstance().logEvent("phnx_account_lock_on", null);
            accountLockManager.setAccountLock(this, true);
        }
    }

    public void toggleAppLock(SwitchCompat lockSwitch) {
        if (!accountLockManager.isDeviceSecure(this)) {
            DialogHelper.showSecuritySettingsAlert(this);
            lockSwitch.setChecked(false);
        } else if (!lockSwitch.isChecked()) {
            accountLockManager.authenticateWithSystemLock(this, 234);
        } else {
            Telemetry.getInstance().logEvent("phnx_app_lock_on", null);
            accountLockManager.setAppLock(this, true);
            updateTimeoutVisibility();
        }
    }

    /**
     * The checked radio button's view id is mapped to a TimeInterval, and its length in
     * milliseconds is what gets stored.
     */
    public void setAppLockTimeout(int radioGroupItemId) {
        TimeInterval timeInterval = TimeInterval.fromConstant(radioGroupItemId);
        accountLockManager.setAppLockInterval(this, timeInterval.getMillis());
    }

    /**
     * Checking the button for the stored interval fires onTimeoutChecked, which writes the same
     * interval back through setAppLockTimeout.
     */
    void updateTimeoutVisibility() {
        if (appLockSwitch.isChecked()) {
            timeoutLayout.setVisibility(View.VISIBLE);
            long timeoutMilliseconds = accountLockManager.getLockInterval(this);
            TimeInterval timeInterval = TimeInterval.fromDurationMillis(timeoutMilliseconds);
            timeoutGroup.check(timeInterval.getConstant());
        } else {
            timeoutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onActivityResult runs before onResume, so the switch states are reloaded from these saved
     * values right afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 123) {
                Telemetry.getInstance().logEvent("phnx_account_lock_off", null);
                accountLockManager.setAccountLock(this, false);
            } else if (requestCode == 234) {
                Telemetry.getInstance().logEvent("phnx_app_lock_off", null);
                accountLockManager.setAppLock(this, false);
            }
        } else {
            // reset the switch
            if (requestCode == 123) {
                // A cancelled or failed authentication saves the lock as on again. The next
                // onResume then sets the switch back to checked.
                accountLockManager.setAccountLock(this, true);
            } else if (requestCode == 234) {
                accountLockManager.setAppLock(this, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountLockManager = AppLockManager.getInstance();
        // The view ids looked up below have to exist in this layout, because each result is used
        // without a null check.
        setContentView(LayoutAndViewIds.layoutIdV);
        toolbar = findViewById(ViewResourceIds.toolbarView);
        setUpToolbar();
        accountLockSwitch = findViewById(ViewResourceIds.accountLockSwitchView);
        accountLockSwitch.setOnClickListener(this::onAccountLockSwitchClicked);

        appLockSwitch = findViewById(ViewResourceIds.appLockSwitchView);
        appLockSwitch.setOnClickListener(this::onAppLockSwitchClicked);

        timeoutLayout = findViewById(ViewResourceIds.timeoutLayoutView);
        timeoutGroup = findViewById(ViewResourceIds.timeoutGroupView);
        timeoutGroup.setOnCheckedChangeListener(this::onTimeoutChecked);
        Telemetry.getInstance().logEvent("phnx_sec_settings_shown", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Turn off the app lock and account lock preferences and disable the controls */
        if (accountLockManager.isDeviceSecure(this) && !accountLockManager.isCredentialAvailable(this)) {
            // The interval is reset to one minute so that later re-enabling starts from that
            // value.
            accountLockManager.setAccountLock(this, false);
            accountLockManager.setAppLock(this, false);
            accountLockManager.setAppLockEnabled(this, false);
            accountLockManager.setAppLockInterval(this, TimeInterval.ONE_MINUTE.getMillis());
            accountLockSwitch.setEnabled(false);
            appLockSwitch.setEnabled(false);
            timeoutLayout.setVisibility(View.GONE);
            timeoutGroup.setVisibility(View.GONE);
        } else {
            // The switches are only re-checked here, not re-enabled, so controls disabled by the
            // branch above stay disabled within this activity instance.
            accountLockSwitch.setChecked(accountLockManager.isAccountLockEnabled(this));
            appLockSwitch.setChecked(accountLockManager.isAppLockEnabled(this));
            updateTimeoutVisibility();
        }
    }
}
