/*
 * Shows the signed-in accounts in a list where the user can add an account, switch one on or off,
 * or remove one in edit mode. Each change is confirmed, or checked against the device lock, on the
 * UI thread. The network work runs on SharedExecutor or in AccountSession callbacks, and the
 * results come back through runOnUiThread. Added and removed usernames go into two lists that
 * survive saved state. Callers learn of changes in two ways: finish() returns the lists when the
 * view model's resultPending flag is set, and sendResult notifies an optional ResultReceiver. The
 * activity must be started with the internal_launch_gate extra set to true, or onCreate throws.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.SharedExecutor;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatador.mobile.platform.phoenix.delight.DelightEvent;
import com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ManageAccountsActivity extends BaseActivity implements AccountsAdapter.AccountActionListener, DialogInterface.OnDismissListener {
    /**
     * Assigned in onCreateOptionsMenu; enterEditMode and exitEditMode call setTitle on it, so they
     * rely on the menu having been created first.
     */
    protected MenuItem editMenuItem;

    /**
     * Created in setupRecyclerView during onCreate; onResume, the result handlers and the removal
     * callbacks all read it afterwards.
     */
    AccountsAdapter accountAdapter;
    Toolbar toolbar;
    AccountRepository accountRepository;
    ToolTipPopup tooltipHelper;
    /**
     * Flipped only by the edit menu item, which decides whether the next tap enters or leaves edit
     * mode.
     */
    private boolean editMode;
    /**
     * Created lazily by the first showProgress call and then reused for every later progress
     * display.
     */
    Dialog loadingDialog;
    /**
     * Position of the account whose toggle was last tapped. After the device-lock check returns,
     * this position is the only link back to that account, so onSaveInstanceState keeps it across
     * recreation.
     */
    int toggledPosition;

    ManageAccountsViewModel viewModel;

    /**
     * Usernames removed or added during this session. addToAddedAccounts and addToRemovedAccounts
     * keep the two lists disjoint, and finish() returns both to the caller.
     */
    ArrayList<String> removedAccounts;
    ArrayList<String> addedAccounts;

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The navigation arrow goes through finish(), so a pending result is still set when the
        // user leaves this way.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.manageAccounts, menu);
        editMenuItem = menu.findItem(PhoenixViewIds.edit);
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Set as the onboarding sheet's dismiss listener in showOnboarding, so the edit tooltip
        // appears only after the sheet closes, not on top of it.
        showEditTooltip();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == PhoenixViewIds.edit) {
            if (!editMode) {
                enterEditMode();
            } else {
                exitEditMode();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the accounts and then marks every row as changed, so rows redraw with state that
        // may have changed while another screen was in front.
        refreshAccounts();
        accountAdapter.notifyItemRangeChanged(0, accountAdapter.getItemCount());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save toggled account position for device lock
        outState.putInt("internal_toggled_account_position", toggledPosition);
        outState.putStringArrayList("removed_accounts_list", removedAccounts);
        outState.putStringArrayList("added_accounts_list", addedAccounts);
        // Storing the gate as true lets a recreated instance pass the launch check in onCreate,
        // even though the bundle rather than the intent is read then.
        outState.putBoolean("internal_launch_gate", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The onboarding flag defaults to true and showOnboarding clears it, so the sheet shows on
        // the first start only; later starts go straight to the tooltip.
        if (isOnboardingPending()) {
            showOnboarding();
        } else {
            showEditTooltip();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the progress dialog and the tooltip so neither stays attached to a stopped
        // activity.
        dismissProgress();
        tooltipHelper.dismiss();
    }

    void enterEditMode() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_start", null);
        editMode = true;
        // Hides the up arrow while editing, so the only way out of edit mode is the edit item
        // itself.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        editMenuItem.setTitle(getString(ViewIdsStrings.editingTitle));
        accountAdapter.enterEditMode();
        tooltipHelper.dismiss();
    }

    void exitEditMode() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_end", null);
        editMode = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editMenuItem.setTitle(getString(ViewIdsStrings.editTitle));
        accountAdapter.exitEditMode();
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter receives this activity as its action listener, so taps on rows call back
        // into onAccountAction, onRemoveAccountRequested, onViewAccount, onAddAccount, onSignIn
        // and onEmpty.
        accountAdapter = new AccountsAdapter(this, accountRepository, isQrScanningEnabled());
        recyclerView.setAdapter(accountAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean launchedInternally;

        // On recreation everything comes from the bundle, and each missing list falls back to an
        // empty one, so later contains/add calls never meet null.
        if (savedInstanceState != null) {
            launchedInternally = savedInstanceState.getBoolean("internal_launch_gate");
            toggledPosition = savedInstanceState.getInt("internal_toggled_account_position");
            removedAccounts = savedInstanceState.getStringArrayList("removed_accounts_list");
            addedAccounts = savedInstanceState.getStringArrayList("added_accounts_list");
            if (removedAccounts == null) {
                removedAccounts = new ArrayList<>();
            }
            if (addedAccounts == null) {
                addedAccounts = new ArrayList<>();
            }
        } else {
            removedAccounts = new ArrayList<>();
            addedAccounts = new ArrayList<>();
            launchedInternally = getIntent().getBooleanExtra("internal_launch_gate", false);
        }

        // The launch is refused unless the gate is true. For example, a plain intent without the
        // extra gives getBooleanExtra(..., false) == false, and the exception is thrown before any
        // layout is set.
        if (!launchedInternally) {
            throw new UnsupportedOperationException("Please initialize ManageAccountsActivity via IntentBuilder.ManageAccountsActivity");
        }

        Telemetry.getInstance().logEvent("phnx_manage_accounts_start", null);
        setContentView(LayoutIds.manageAccountsActivity);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(ManageAccountsViewModel.class);
        // Both settings come from the intent every time, including on recreation. A missing
        // receiver extra leaves null, which makes sendResult do nothing.
        viewModel.setFinishWhenAdded(getIntent().getBooleanExtra("dismiss_when_new_account_added", false));
        viewModel.setResultReceiver(getIntent().getParcelableExtra("com.quatador.mobile.platform.phoenix.core.ManageAccountsActivity.RESULT_RECEIVER_EXTRA"));

        toolbar = findViewById(PhoenixViewIds.toolbar);
        setupToolbar();

        // Must run before setupRecyclerView, because the adapter constructor takes
        // accountRepository.
        accountRepository = AuthManager.getInstance(this);
        tooltipHelper = new ToolTipPopup(this);
        RecyclerView recyclerView = findViewById(PhoenixViewIds.accountsList);
        setupRecyclerView(recyclerView);
    }

    @Override
    public void onRemoveAccount(String username) {
        DialogHelper.showInvalidAccountAlert(this, username);
    }

    @Override
    public void onAddAccount() {
        launchSignIn(null);
    }

    /**
     * Opens the sign-in flow, prefilling the login hint when a username is given. It adds the
     * device id as the xphxattr query parameter and tags the origin as manage_accounts; request
     * code 9000 sends the outcome to onSignInResult.
     */
    void launchSignIn(String username) {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_start", null);

        SignInIntentBuilder signInIntentBuilder = new SignInIntentBuilder();
        if (username != null) {
            signInIntentBuilder.setLoginHint(username);
        }

        String xDeviceId = PhoenixUtils.DeviceInfo.getDeviceId(getApplicationContext());
        Map<String, String> qp = new HashMap<>();
        qp.put("xphxattr", xDeviceId);

        Intent signInIntent = signInIntentBuilder.setCustomQueryParams(qp).buildIntent(this);
        signInIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "manage_accounts");
        startActivityForResult(signInIntent, 9000);
    }

    @Override
    public void onSignIn() {
        Intent qrIntent = new QRInternalLinkIntentBuilder().buildIntent(this);
        startActivity(qrIntent);
    }

    /**
     * RESULT_OK marks a result as pending. When a username comes back, that username is recorded
     * as added, the list refreshes, the receiver gets 9002 and the account becomes current; the
     * screen then closes if finishWhenAdded was requested. A cancel closes the screen only when no
     * accounts remain. Code 9001 is only logged, and any other code is ignored.
     */
    private void onSignInResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                viewModel.setResultPending(true);
                String username = data.getStringExtra("username");
                if (username != null) {
                    addToAddedAccounts(username);
                    refreshAccounts();
                    sendResult(9002, data.getStringExtra("username"));
                    AccountUtils.setCurrentUsername(getApplicationContext(), username);
                }
                Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_success", null);
                if (viewModel.isFinishWhenAdded()) {
                    finish();
                }
                break;
            case Activity.RESULT_CANCELED:
                Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_cancel", null);
                if (accountAdapter.getAccountCount() == 0) {
                    viewModel.setResultPending(true);
                    finish();
                }
                break;
            case 9001:
                Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_error", null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000 comes from launchSignIn and 10000 from the pre-Q system lock screen; every other
        // request goes to the superclass.
        if (requestCode == 9000) {
            onSignInResult(resultCode, data);
        } else if (requestCode == 10000) {
            onDeviceLockResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAccountAction(int position, Account2 account, Runnable action) {
        viewModel.setResultPending(true);
        toggledPosition = position;
        if (((AccountSession) account).hasIdentityCookies() && account.isActive()) {
            confirmAndRunAction(account, action);
        } else if (AppLockManager.getInstance().isAccountLockEnabled(this)) {
            authenticateDevice(AppLockManager.getInstance());
        } else {
            handleSwitchAccount(account);
        }
    }

    @Override
    public void onViewAccount(Account2 account) {
        final Intent accountInfoIntent = new AccountInfoIntentBuilder(account.getUsername()).build(this);
        startActivity(accountInfoIntent);
    }

    void updateAccountState(Context context, boolean shouldSignInAutomatically) {
        AutoSignInManager.signInAutomatically(context, shouldSignInAutomatically);
    }

    /**
     * Factory for the onboarding sheet, kept protected so a subclass can supply its own
     * TutorialFragment.
     */
    protected TutorialFragment createOnboardingSheet() {
        return new TutorialFragment();
    }

    private void showOnboarding() {
        TutorialFragment fragment = createOnboardingSheet();
        fragment.setDismissListener(this);
        fragment.show(getSupportFragmentManager(), "");
        // Mode 0 is Context.MODE_PRIVATE. Writing false here is what stops isOnboardingPending
        // from returning true on later starts.
        getSharedPreferences("phoenix_preferences", 0).edit().putBoolean("show_manage_accounts_onboarding", false).apply();
    }

    boolean isOnboardingPending() {
        return getSharedPreferences("phoenix_preferences", 0).getBoolean("show_manage_accounts_onboarding", true);
    }

    /**
     * Called when the adapter reports no accounts left; the result is marked pending so the caller
     * still learns of the change.
     */
    @Override
    public void onEmpty() {
        viewModel.setResultPending(true);
        finish();
    }

    /**
     * Turns the account on behind a progress dialog. The callback may arrive off the UI thread, so
     * the dialog and list work are posted with runOnUiThread. A network error shows a message. Any
     * other error asks the user to sign in again with that username.
     */
    void handleSwitchAccount(final Account2 account) {
        showProgress();
        ((AccountSession) account).enableAccount(this, new AccountSwitchCallback() {
            @Override
            public void onError(final AccountSwitchCallback.AccountSwitchError error) {
                runOnUiThread(() -> {
                    dismissProgress();
                    if (error == AccountSwitchCallback.AccountSwitchError.NETWORK_ERROR) {
                        refreshAccounts();
                        DialogHelper.showManageAccountsOrError(ManageAccountsActivity.this, getString(ViewIdsStrings.switchAccountError));
                    } else {
                        refreshAccounts();
                        showReauthenticatePrompt(account.getUsername());
                    }
                });
            }

            @Override
            public void onSuccess() {
                // These three steps run on the callback's thread before the UI block. The profile
                // refresh updates the list again once it completes.
                addToAddedAccounts(account.getUsername());
                requestAccountRefresh(ManageAccountsActivity.this, (AccountSession) account);

                sendResult(9002, account.getUsername());
                runOnUiThread(() -> {
                    dismissProgress();
                    updateAccountState(getApplicationContext(), true);
                    refreshAccounts();
                    showDelightIfNeeded((AccountSession) account);
                });
            }
        });
    }

    /**
     * Reached from either the system lock result or the biometric callback. Only RESULT_OK goes on
     * to turn on the account at toggledPosition; every outcome is logged.
     */
    void onDeviceLockResult(final int resultCode) {
        String event;
        if (resultCode == Activity.RESULT_OK) {
            viewModel.setResultPending(true);
            handleSwitchAccount(accountAdapter.getAccount(toggledPosition));
            event = "phnx_manage_accounts_device_lock_result_ok";
        } else {
            event = "phnx_manage_accounts_device_lock_result_not_ok";
        }
        Telemetry.getInstance().logEvent(event, null);
    }

    static void requestAccountRefresh(final ManageAccountsActivity activity, final AccountSession session) {
        activity.refreshAccountWithCallback(session);
    }

    /**
     * Ignores null or already-visible dialogs, so a repeated call does not stack a second copy.
     */
    private void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onRemoveAccountRequested(final int position, final Account2 account) {
        // Removal needs the network, so offline the confirmation dialog never opens.
        if (!AccountHttpClient.isNetworkConnected(this)) {
            DialogHelper.showManageAccountsOrError(this, getString(ViewIdsStrings.removeAccountNoNetwork));
            return;
        }

        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_start", null);

        Dialog dialog = new Dialog(this);
        // The message is parsed as HTML after the username is inserted into the string resource.
        DialogUtils.setupTextDialog(
                dialog,
                getString(ViewIdsStrings.removeAccountTitle),
                Html.fromHtml(getString(ViewIdsStrings.removeAccountMessage, account.getUsername())),
                getString(ViewIdsStrings.removeAccountButton),
                view -> onRemoveConfirmed(position, account, dialog, view),
                getString(ViewIdsStrings.cancel),
                view -> onRemoveCancel(dialog, view)
        );
        showDialog(dialog);
    }

    private void onRemoveConfirmed(int position, Account2 account, Dialog dialog, View view) {
        removeAccount(position, account, dialog);
    }

    private static void onRemoveCancel(Dialog dialog, View view) {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_cancel", null);
        dialog.dismiss();
    }

    /**
     * Turns an account off. Offline, it shows an error and refreshes, so the toggle returns to its
     * real state. Online, signing out runs on SharedExecutor. The session may ask for confirmation
     * through onRemoveRequested: confirming runs the given Runnable, and cancelling closes the
     * progress dialog and refreshes. onComplete records the removal, runs the adapter's action and
     * posts the account change.
     */
    void confirmAndRunAction(final Account2 account, final Runnable runAfterRemoval) {
        if (!AccountHttpClient.isNetworkConnected(this)) {
            DialogHelper.showManageAccountsOrError(this, getString(ViewIdsStrings.disableAccountNoNetwork));
            refreshAccounts();
            return;
        }

        showProgress();

        AccountRemovalCallback accountRemovalCallback = new AccountRemovalCallback() {
            @Override
            public void onComplete() {
                runOnUiThread(() -> {
                    dismissProgress();
                    addToRemovedAccounts(account.getUsername());
                    runAfterRemoval.run();
                    postAccountChange(account.getUsername(), getApplicationContext(), true);
                });
            }

            @Override
            public void onRemoveRequested(final Runnable removalCallback) {
                runOnUiThread(() -> {
                    Dialog dialog = new Dialog(ManageAccountsActivity.this);
                    DialogUtils.setupTextDialog(
                            dialog,
                            getString(ViewIdsStrings.disableAccountTitle),
                            getString(ViewIdsStrings.confirmRemovalMessage),
                            getResources().getString(ViewIdsStrings.disableAccountButton),
                            view -> this.dismissAndRun(dialog, removalCallback, view),
                            getString(ViewIdsStrings.cancel),
                            view -> this.dismissAndRefreshAccounts(dialog, view)
                    );
                    // Back and outside touches cannot close the dialog, so the user must pick a
                    // button; otherwise the progress dialog would stay up.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                });
            }

            private static void dismissAndRun(Dialog dialog, Runnable removalCallback, View view) {
                dialog.dismiss();
                removalCallback.run();
            }

            private void dismissAndRefreshAccounts(Dialog dialog, View view) {
                dialog.dismiss();
                dismissProgress();
                refreshAccounts();
            }
        };

        SharedExecutor.getInstance().execute(() -> signOutAccount(account, accountRemovalCallback));
    }

    /**
     * Runs on the executor thread: the receiver gets 9003 and then 9004 for this username before
     * the sign-out starts.
     */
    private void signOutAccount(Account2 account, AccountRemovalCallback accountRemovalCallback) {
        sendResult(9003, account.getUsername());
        sendResult(9004, account.getUsername());
        ((AccountSession) account).signOutAccount(
                this,
                accountRemovalCallback,
                false
        );
    }

    /**
     * Keeps the two lists disjoint and free of duplicates. For example, removed=[a] and added=[]
     * become removed=[] and added=[a] after adding a; adding a again changes nothing.
     */
    void addToAddedAccounts(String username) {
        if (removedAccounts.contains(username)) {
            removedAccounts.remove(username);
        }
        if (!addedAccounts.contains(username)) {
            addedAccounts.add(username);
        }
    }

    void addToRemovedAccounts(String username) {
        if (addedAccounts.contains(username)) {
            addedAccounts.remove(username);
        }
        if (!removedAccounts.contains(username)) {
            removedAccounts.add(username);
        }
    }

    /**
     * Does nothing when no ResultReceiver was passed in; otherwise it sends the code with the
     * username in the bundle.
     */
    void sendResult(int requestCode, String username) {
        if (viewModel.getResultReceiver() != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("username", username);
            viewModel.getResultReceiver().send(requestCode, resultBundle);
        }
    }

    void refreshAccounts() {
        accountAdapter.refresh();
    }

    /**
     * From API 29 (Q) on, a biometric prompt reports through createBiometricCallback. Older
     * devices start the system lock screen with request code 10000, and onActivityResult routes
     * that result back here.
     */
    private void authenticateDevice(AppLockManager accountLockManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accountLockManager.authenticateWithBiometrics(this, createBiometricCallback());
        } else {
            accountLockManager.authenticateWithSystemLock(this, 10000);
        }
    }

    /**
     * Reloads the account's profile and refreshes the list on the UI thread when that succeeds;
     * errors leave the list as it is. The inner refreshAccounts exists to serve as the method
     * reference.
     */
    private void refreshAccountWithCallback(AccountSession accountSession) {
        ResultCallback2 resultCallback = new ResultCallback2() {
            @Override
            public void onSuccess() {
                runOnUiThread(this::refreshAccounts);
            }

            @Override
            public void onError(final int code, final String message) {
                // Do nothing here
            }

            private void refreshAccounts() {
                ManageAccountsActivity.this.refreshAccounts();
            }
        };

        accountSession.refreshProfile(this, resultCallback);
    }

    /**
     * Anchors the tooltip to the toolbar, with the HTML text and an integer both read from
     * resources.
     */
    void showEditTooltip() {
        tooltipHelper.showAt(
                toolbar,
                "Edit",
                Html.fromHtml(getResources().getString(ViewIdsStrings.editTooltip)),
                getResources().getInteger(ResourceIds.editTooltipInteger)
        );
    }

    /**
     * Error and failed events both map to RESULT_CANCELED, and only success maps to RESULT_OK, so
     * each of them ends in onDeviceLockResult.
     */
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                onDeviceLockResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onAuthenticationFailed() {
                onDeviceLockResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                onDeviceLockResult(Activity.RESULT_OK);
            }
        };
    }

    /**
     * A null or empty username never counts as current, and in that case AccountUtils is not
     * consulted.
     */
    boolean isCurrentAccount(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        return username.equals(AccountUtils.getCurrentUsername(context));
    }

    /**
     * Clears the current username when the changed account was current, enables automatic sign-in
     * and reloads the list.
     */
    private void onAccountChanged(Context context, String username, boolean shouldSignInAutomatically) {
        if (isCurrentAccount(context, username)) {
            AccountUtils.setCurrentUsername(getApplicationContext(), null);
        }
        updateAccountState(getApplicationContext(), shouldSignInAutomatically);
        refreshAccounts();
    }

    /**
     * Callers may be on any thread; the change is always applied on the UI thread.
     */
    void postAccountChange(final String username, final Context context, final boolean shouldSignInAutomatically) {
        runOnUiThread(() -> onAccountChanged(context, username, shouldSignInAutomatically));
    }

    Intent buildDelightIntent() {
        return new DelightIntentBuilder().build(this, DelightEvent.ACCOUNT_TOGGLE_ON);
    }

    /**
     * Unlike the removal dialogs, this one may be dismissed by back or by an outside touch.
     * Choosing sign-in relaunches sign-in with the username as the hint.
     */
    void showReauthenticatePrompt(final String username) {
        Dialog alert = new Dialog(ManageAccountsActivity.this);
        DialogUtils.setupTextDialog(
                alert,
                getString(ViewIdsStrings.switchAccountError),
                getString(ViewIdsStrings.reauthenticateMessage),
                getString(ViewIdsStrings.signIn),
                view -> onSignInConfirmed(alert, username, view),
                getString(ViewIdsStrings.cancel),
                view -> dismissDialog(alert, view)
        );
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Runs only when the delight builder class is on the classpath, the built intent is not null
     * and the account still has the toggle-on delight enabled. The flag is cleared before the
     * activity starts, so each account sees the delight once.
     */
    void showDelightIfNeeded(AccountSession account) {
        if (PhoenixUtils.ClassUtils.isClassAvailable("com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder")) {
            Intent intent = buildDelightIntent();
            if (intent != null && account.isDelightEnabledForType(DelightEvent.ACCOUNT_TOGGLE_ON.toString())) {
                Map<String, Object> params = new HashMap<>();
                params.put("p_delight_type", DelightEvent.ACCOUNT_TOGGLE_ON.toString());

                Telemetry.getInstance().logEvent("phnx_delight_present", params);
                account.setDelightEnabledForType(DelightEvent.ACCOUNT_TOGGLE_ON.toString(), false);
                startActivity(intent);
            }
        }
    }

    private void onSignInConfirmed(Dialog dialog, String username, View view) {
        dialog.dismiss();
        launchSignIn(username);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    boolean isQrScanningEnabled() {
        RemoteConfig remoteConfig = RemoteConfig.getInstance(this);
        return remoteConfig.isFeatureEnabled(RemoteConfig.FeatureFlag.QR_SCANNING);
    }

    /**
     * Reads hasIdentityCookies before the removal starts, and the callback uses that value to
     * decide whether to record the username as removed. The adapter row is dropped only while the
     * activity is not finishing.
     */
    private void removeAccount(final int position, final Account2 account, final Dialog dialog) {
        dialog.dismiss();
        final String username = account.getUsername();
        final boolean accountShouldReauth = ((AccountSession) account).hasIdentityCookies();
        AccountRemovalCallback callback = new AccountRemovalCallback() {
            @Override
            public void onComplete() {
                runOnUiThread(() -> finishRemoval(accountShouldReauth, username, position));
                Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_success", null);
            }

            @Override
            public void onRemoveRequested(Runnable rc) {
                runOnUiThread(() -> {
                    Dialog alert = new Dialog(ManageAccountsActivity.this);
                    DialogUtils.setupTextDialog(
                            alert,
                            getString(ViewIdsStrings.removeAccountTitle),
                            getString(ViewIdsStrings.confirmRemovalMessage),
                            getResources().getString(ViewIdsStrings.removeAccountButton),
                            view -> this.dismissAndRun(alert, rc, view),
                            getString(ViewIdsStrings.cancel),
                            view -> this.dismissAndHideProgress(alert, view)
                    );
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                });
            }

            private static void dismissAndRun(Dialog dialog, Runnable removalCallback, View view) {
                dialog.dismiss();
                removalCallback.run();
            }

            private void dismissAndHideProgress(Dialog dialog, View view) {
                dialog.dismiss();
                dismissProgress();
            }

            private void finishRemoval(boolean accountShouldReauth, String username, int position) {
                dismissProgress();
                viewModel.setResultPending(true);
                if (accountShouldReauth) {
                    addToRemovedAccounts(username);
                }
                if (!isFinishing()) {
                    accountAdapter.removeAccount(position);
                }
                postAccountChange(username, getApplicationContext(), true);
            }
        };

        // The progress dialog is shown before the work is queued, and finishRemoval or the cancel
        // button closes it.
        showProgress();
        SharedExecutor.getInstance().execute(() -> deleteAccount(account, callback));
    }

    /**
     * Runs on the executor thread: 9003 and 9004 are sent before the session removes the account.
     */
    private void deleteAccount(Account2 account, AccountRemovalCallback accountRemovalCallback) {
        sendResult(9003, account.getUsername());
        sendResult(9004, account.getUsername());
        ((AccountSession) account).removeAccount(
                this,
                accountRemovalCallback
        );
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Every exit logs the end event. Only when resultPending is set does the caller get RESULT_OK
     * with account_change_result=1 and both lists; otherwise no result is set.
     */
    @Override
    public void finish() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_end", null);

        if (viewModel.isResultPending()) {
            Intent intent = new Intent();
            intent.putExtra("account_change_result", 1);
            intent.putStringArrayListExtra("removed_accounts_list", removedAccounts);
            intent.putStringArrayListExtra("added_accounts_list", addedAccounts);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    /**
     * Skipped while finishing. The dialog is built and configured once, and later calls only show
     * it again.
     */
    protected void showProgress() {
        if (!isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = DialogUtils.createDialog(this);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            } else {
                loadingDialog.show();
            }
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, and only while the activity is not
     * finishing.
     */
    protected void dismissProgress() {
        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Holds state that must outlive configuration changes: whether finish() should return a
     * result, the caller's ResultReceiver, and whether a successful sign-in should close the
     * screen.
     */
    public static class ManageAccountsViewModel extends ViewModel {
        private boolean resultPending;
        private ResultReceiver resultReceiver;
        private boolean finishWhenAdded;

        ResultReceiver getResultReceiver() {
            return resultReceiver;
        }

        public boolean isResultPending() {
            return resultPending;
        }

        public void setResultPending(boolean resultPending) {
            this.resultPending = resultPending;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        public void setFinishWhenAdded(boolean finishWhenAdded) {
            this.finishWhenAdded = finishWhenAdded;
        }

        public boolean isFinishWhenAdded() {
            return finishWhenAdded;
        }
    }
}
