/*
 * Lists the stored accounts and lets the user switch to one, add one, or sign in again. Tapping an
 * account stores its username in savedUserName. If account lock is on, the user must first pass
 * biometrics (API 29+) or the system lock, and the account is then looked up again by that name.
 * selectAccount shows progress and runs SelectAccountTask in the background, which syncs the
 * account, checks it is active and enables it if needed. On success the profile is refreshed, the
 * current username is saved and the account is returned as the result. On failure a dialog offers
 * account management or a fresh sign-in. Sign-in flows started here use request code 9001, and
 * their results decide whether the picker closes.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public class AccountPickerActivity extends BaseActivity implements AccountListAdapter.AccountListListener {

    Toolbar toolbar;

    AccountListAdapter adapter;
    AccountRepository accountStore;
    Dialog progressDialog;

    /**
     * Username of the last tapped account, used to find the account again after a lock prompt; it
     * is kept across recreation through the instance state.
     */
    String savedUserName;

    /**
     * Set once in onCreate from the stored account count and not updated when the list refreshes.
     */
    int accountCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutAndViewIds.accountPickerLayout);
        toolbar = findViewById(ViewIds.toolbar);
        setupToolbar();

        accountStore = AuthManager.getInstance(this);

        RecyclerView accountList = findViewById(ViewIds.accountList);
        setupRecyclerView(accountList);

        Telemetry.getInstance().logEvent("phnx_account_picker_start", null);

        accountCount = accountStore.getAllAccounts().size();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without this, a recreation while the lock prompt is open would leave savedUserName null
        // and the later lookup would find no account.
        outState.putString("saved_user_name", savedUserName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        savedUserName = savedInstanceState.getString("saved_user_name");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refreshed on every resume, so accounts added or changed by a returning
        // sign-in flow show up.
        refreshAccounts();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }

    @Override
    public void onItemClicked(int position, final Account2 account) {
        savedUserName = account.getUsername();
        // The username is stored before authentication because both lock paths later find the
        // account by name rather than by the tapped object.
        if (AppLockManager.getInstance().isAccountLockEnabled(this)) {
            authenticateUser(AppLockManager.getInstance());
        } else {
            selectAccount(account);
        }
    }

    private void setupRecyclerView(RecyclerView accountView) {
        adapter = new AccountListAdapter(this, accountStore);
        accountView.setAdapter(adapter);
        accountView.setHasFixedSize(true);
        accountView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        ((TextView) findViewById(ViewIds.toolbarTitle)).setText(getResources().getString(StringResourceIds.accountPickerTitle));
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    BiometricPrompt.AuthenticationCallback createBiometricCallback(final Activity activity) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Looks up by savedUserName; a missing account gives null, which selectAccount
                // ignores.
                Account2 account = ((AuthManager) AuthManager.getInstance(activity)).findAccountByUsername(savedUserName);
                selectAccount(account);
            }
        };
    }

    private void authenticateUser(AppLockManager biometricHelper) {
        // 29 is Q, the level createBiometricCallback requires; older devices fall back to the
        // system lock.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            biometricHelper.authenticateWithBiometrics(this, createBiometricCallback(this));
        } else {
            // 10000 is the request code onActivityResult matches to reselect the account.
            biometricHelper.authenticateWithSystemLock(this, 10000);
        }
    }

    SelectAccountTask newSelectAccountTask() {
        return new SelectAccountTask();
    }

    void selectAccount(final Account2 account) {
        // A null account, for example from a failed lookup by name, does nothing and shows no
        // progress.
        if (account == null) return;

        showProgress();
        Telemetry.getInstance().logEvent("phnx_account_picker_select_account_start", null);
        // Argument order (activity, account, callback) must match the casts in
        // SelectAccountTask.doInBackground.
        newSelectAccountTask().execute(
                AccountPickerActivity.this,
                account,
                new AccountSwitchCallback() {
                    @Override
                    public void onError(AccountSwitchCallback.AccountSwitchError error) {
                        // GENERAL_ERROR maps to code 2 and every other error, including
                        // NETWORK_ERROR, maps to 5.
                        Map<String, Object> params = ErrorMapper.addErrorFields(null,
                                error == AccountSwitchCallback.AccountSwitchError.GENERAL_ERROR ? 2 : 5);
                        Telemetry.getInstance().logEvent("phnx_account_picker_select_account_error", params);
                        // prepareSelectedAccount may call this callback straight from the
                        // background task, so dialog and list work is posted to the UI thread.
                        runOnUiThread(() -> {
                            dismissProgress();
                            refreshAccounts();
                            // A network error offers account management; any other error offers a
                            // fresh sign-in for the same username.
                            if (error == AccountSwitchCallback.AccountSwitchError.NETWORK_ERROR) {
                                DialogHelper.showManageAccountsOrError(AccountPickerActivity.this, getString(StringResourceIds.accountInactiveError));
                            } else {
                                showSignInPrompt(account.getUsername());
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        Telemetry.getInstance().logEvent("phnx_account_picker_select_account_success", null);

                        // The profile refresh and saving the current username happen before the
                        // UI-thread block that returns the result and finishes.
                        AccountPickerActivity.fetchUserInfoFor(AccountPickerActivity.this, (AccountSession) account);
                        AccountUtils.setCurrentUsername(getApplicationContext(), account.getUsername());
                        runOnUiThread(() -> {
                            dismissProgress();
                            Intent result = AuthHelper.createResultIntent(account);
                            AccountPickerActivity.returnResult(AccountPickerActivity.this, RESULT_OK, result);
                        });
                    }
                }
        );
    }

    private void fetchUserInfo(AccountSession account) {
        Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_start", null);

        // A refresh error is only logged; on success the list is redrawn on the UI thread.
        account.refreshProfile(this, new ResultCallback2() {
            @Override
            public void onError(int error, String errorMessage) {
                Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_error", null);
            }

            @Override
            public void onSuccess() {
                Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_success", null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAccounts();
                    }
                });
            }
        });
    }

    void refreshAccounts() {
        adapter.refresh();
    }

    @Override
    public void onAddAccount() {
        Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_start", null);
        String specId = getIntent().getStringExtra("specIdPassThrough");
        Intent intent;
        // A spec id passed in by the caller is forwarded to the sign-in flow; otherwise a plain
        // sign-in intent is built.
        if (specId != null) {
            intent = new SignInIntentBuilder()
                    .setSpecId(specId)
                    .buildIntent(this);
        } else {
            intent = new SignInIntentBuilder().buildIntent(this);
        }
        // Marks the sign-in as started from this picker.
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "account_picker");
        // 9001 is the request code handled in onActivityResult.
        startActivityForResult(intent, 9001);
    }

    /**
     * "Next" dismisses the dialog and starts sign-in with the username as login hint; "Cancel" or
     * a touch outside only closes it.
     */
    void showSignInPrompt(final String username) {
        final Dialog dialog = new Dialog(this);

        DialogUtils.setupTextDialog(dialog,
                getString(StringResourceIds.accountInactiveError),
                getString(StringResourceIds.accountIsInactive),
                getString(StringResourceIds.next),
                view -> dismissAndSignIn(dialog, username, view),
                getString(StringResourceIds.cancel),
                view -> dismissDialog(dialog, view));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void dismissAndSignIn(Dialog dialog, String username, View view) {
        dialog.dismiss();
        startSignIn(username);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public void startSignIn(String username) {
        Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_start", null);
        Intent intent = new SignInIntentBuilder().setLoginHint(username).buildIntent(this);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "account_picker");
        startActivityForResult(intent, 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sign-in success always closes the picker with the returned data. A cancel, or a result
        // code of 9001, closes it only when the list is empty. For example, with no stored
        // accounts a cancelled sign-in returns RESULT_CANCELED, while with two accounts the picker
        // stays open.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_success", null);
                finishWithResult(RESULT_OK, data);
            } else if (resultCode == RESULT_CANCELED) {
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_cancel", null);
                if (adapter.getDataCount() == 0) {
                    finishWithResult(resultCode, null);
                }
            } else if (resultCode == 9001) {
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_error", null);
                if (adapter.getDataCount() == 0) {
                    finishWithResult(resultCode, null);
                }
            }
        } else if (requestCode == 10000) {
            if (resultCode == RESULT_OK) {
                selectAccount(((AuthManager) AuthManager.getInstance(this)).findAccountByUsername(savedUserName));
            }
        }
    }

    /**
     * Every path that returns a result goes through here, so the end event is logged once per
     * exit.
     */
    private void finishWithResult(int resultCode, Intent data) {
        Telemetry.getInstance().logEvent("phnx_account_picker_end", null);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onEmpty() {
        finish();
    }

    /**
     * The dialog is created on first use and reused later; nothing is shown once the activity is
     * finishing.
     */
    protected void showProgress() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                progressDialog.show();
            }
        }
    }

    /**
     * Skipped while finishing; it is also called from onStop so no dialog stays open after the
     * screen is hidden.
     */
    protected void dismissProgress() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * A static nested task, so it holds no hidden activity reference; the activity, account and
     * callback come in params in that order.
     */
    static class SelectAccountTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            AccountPickerActivity accountPickerActivity = (AccountPickerActivity) params[0];
            accountPickerActivity.prepareAccountFor(
                    accountPickerActivity,
                    accountPickerActivity.getApplicationContext(),
                    (Account2) params[1],
                    (AccountSwitchCallback) params[2]);

            return null;
        }
    }

    /**
     * Runs on the task's background thread. A missing id token first triggers a sync through
     * SsoManager. An inactive session then fails with GENERAL_ERROR. A session with identity
     * cookies succeeds at once, and otherwise enableAccount's outcome is passed through to the
     * callback.
     */
    private void prepareSelectedAccount(Context context, final Account2 account, final AccountSwitchCallback callback) {
        AccountSession accountSession = (AccountSession) account;
        if (TextUtils.isEmpty(accountSession.getIdToken())) {
            SsoManager ssoManager = new SsoManager();
            ssoManager.syncAccount(context, account, false);
        }
        if (!accountSession.isActive()) {
            callback.onError(AccountSwitchCallback.AccountSwitchError.GENERAL_ERROR);
            return;
        }
        if (accountSession.hasIdentityCookies()) {
            callback.onSuccess();
        } else {
            accountSession.enableAccount(context, new AccountSwitchCallback() {
                @Override
                public void onError(AccountSwitchError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
            });
        }
    }

    /**
     * Static forwarder that lets the nested task reach the private prepareSelectedAccount.
     */
    static void prepareAccountFor(AccountPickerActivity accountPickerActivity, Context context, final Account2 account, final AccountSwitchCallback callback) {
        accountPickerActivity.prepareSelectedAccount(context, account, callback);
    }

    /**
     * Static forwarder to the private fetchUserInfo, used from the switch callback.
     */
    static void fetchUserInfoFor(AccountPickerActivity accountPickerActivity, AccountSession account) {
        accountPickerActivity.fetchUserInfo(account);
    }

    /**
     * Static forwarder to the private finishWithResult, used from the switch callback.
     */
    static void returnResult(AccountPickerActivity accountPickerActivity, int resultOk, Intent result) {
        accountPickerActivity.finishWithResult(resultOk, result);
    }
}
