/*
 * Feeds a RecyclerView with a header row, one row per account loaded from AuthManager and, outside
 * edit mode, trailing rows: an add row and, when hasExtraRows is set, a progress row and a sign-in
 * row. The header takes position 0, so adapter positions sit one above account indexes, and
 * getItemCount, getItemViewType, getAccount and removeAccount all rely on that offset. Row taps
 * and switch changes go out through AccountActionListener, which also hears when the list becomes
 * empty. The inner holders share the adapter's editMode, confirmationShown and tooltipHelper, and
 * the tooltip helper is created lazily in onCreateViewHolder before any holder that uses it is
 * bound.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.List;

import app.util2.Utils;

/**
 * Provides a list view of accounts
 */
class AccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes produced by getItemViewType and mapped back to layouts and holders in
     * onCreateViewHolder; each must stay distinct for that switch to pick the right row.
     */
    private static final int ACCOUNT_HEADER = 0;
    private static final int ACCOUNT_VIEW = 1;
    private static final int ACCOUNT_ADD = 2;
    private static final int ACCOUNT_PROGRESS = 3;
    private static final int ACCOUNT_SIGNIN = 4;
    /**
     * Accounts in display order, where index i is shown at adapter position i + 1. Every reload
     * replaces it with a fresh list.
     */
    private List<Account2> accounts;
    /**
     * When true, two more trailing rows (progress, then sign-in) follow the add row outside edit
     * mode.
     */
    boolean hasExtraRows;
    /**
     * In edit mode the trailing rows drop out of getItemCount, and account rows show the select
     * control in place of the switch and manage button.
     */
    private boolean editMode;
    public ToolTipPopup tooltipHelper;
    /**
     * Makes the remove tooltip appear at most once per entry into edit mode: enterEditMode clears
     * it and the first account row bound in edit mode sets it.
     */
    private boolean confirmationShown = false;
    private AccountActionListener listener;
    /**
     * The repository passed to the constructor is cast to AuthManager, so any other implementation
     * fails there with ClassCastException.
     */
    private AuthManager accountStore;

    /**
     * Receives every user action from the rows; onEmpty fires whenever a reload finds no accounts
     * or the last account is removed.
     */
    public interface AccountActionListener {
        void onEmpty();
        void onAddAccount();
        /**
         * The runnable handed over is the row's result callback, which posts a switch refresh to
         * the main thread when run, and for a turn-off also the disabled snackbar.
         */
        void onAccountAction(int position, Account2 account, final Runnable action);
        void onRemoveAccountRequested(int position, Account2 account);
        void onRemoveAccount(final String username);
        void onViewAccount(Account2 account);
        void onSignIn();
    }

    /**
     * The listener is stored before reloadAccounts because an empty store makes the reload call
     * listener.onEmpty while the constructor is still running.
     */
    AccountsAdapter(@NonNull final AccountsAdapter.AccountActionListener listener,
                    @NonNull final AccountRepository accounts,
                    final boolean hasExtraRows) {
        this.listener = listener;

        this.hasExtraRows = hasExtraRows;

        accountStore = (AuthManager) accounts;

        reloadAccounts();
    }

    /**
     * Rebuilds the list from the store. A non-empty result is copied and sorted by
     * AccountUtils.sortAccounts; an empty one leaves the list empty and calls onEmpty. In both
     * cases the whole list is rebound.
     */
    private void reloadAccounts(){
        final List<Account2> filteredAccounts = accountStore.getAllAccounts2();

        this.accounts = new ArrayList<>();

        if (Utils.isEmptyList(filteredAccounts)) {
            listener.onEmpty();
        } else {
            accounts.addAll(filteredAccounts);
            AccountUtils.sortAccounts(this.accounts);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the header plus the accounts, plus the trailing rows when not editing. Example: 2
     * accounts with extra rows give 2 + 3 + 1 = 6 rows, without extra rows 2 + 1 + 1 = 4, and in
     * edit mode 2 + 1 = 3.
     */
    @Override
    public int getItemCount() {
        int count = getAccountCount();
        if (!editMode) {
            if (hasExtraRows) {
                count += 3;
            } else {
                count += 1;
            }
        }
        return count + 1; // for header row
    }

    /**
     * Trailing rows follow directly after the last account. With 2 accounts, position 0 is the
     * header, 1 and 2 are accounts, 3 is add, 4 is progress and 5 is sign-in. In edit mode
     * getItemCount stops at 2, so positions past the accounts are never requested.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ACCOUNT_HEADER;
        }
        if (position == accounts.size() + 1) {
            return ACCOUNT_ADD;
        }
        if (position == accounts.size() + 2 && hasExtraRows) {
            return ACCOUNT_PROGRESS;
        }
        if (position == accounts.size() + 3 && hasExtraRows) {
            return ACCOUNT_SIGNIN;
        }
        return ACCOUNT_VIEW;
    }

    /**
     * Also dismisses the tooltip that entering edit mode may have shown. Outside edit mode it does
     * nothing.
     */
    public void exitEditMode() {
        if (!editMode) {
            return;
        }

        editMode = false;
        tooltipHelper.dismiss();
        notifyDataSetChanged();
    }

    /**
     * Clearing confirmationShown lets the rebind triggered here show the remove tooltip again.
     */
    public void enterEditMode() {
        if (editMode) {
            return;
        }
        editMode = true;
        confirmationShown = false;
        notifyDataSetChanged();
    }


    /**
     * Takes an adapter position, not a list index; position 0 (the header) would give index -1 and
     * throw IndexOutOfBoundsException.
     */
    Account2 getAccount(final int position) {
        return accounts.get(position - 1); // offset header
    }

    /**
     * A list that Utils.isEmptyList reports as empty counts as zero accounts.
     */
    public int getAccountCount() {
        if (!Utils.isEmptyList(accounts)) {
            return accounts.size();
        }
        return 0;
    }

    public void refresh() {
        reloadAccounts();
    }

    /**
     * Takes an adapter position: position 2 removes list index 1 and notifies removal at view
     * position 2. Positions outside the account range are ignored. When the last account goes,
     * onEmpty is called instead of notifyItemRemoved.
     */
    public void removeAccount(int position) {
        int viewPosition = position;
        position -= 1;//Offset due to header item

        if (accounts.size() > 0 && position >= 0 && position < accounts.size()) {
            accounts.remove(position);

            if (accounts.size() > 0) {
                notifyItemRemoved(viewPosition);
            } else {
                listener.onEmpty();
            }
        }
    }

    /**
     * Dispatches on the holder class, and a progress row has nothing to bind. The add and sign-in
     * rows attach their click listener on every bind, and View.setOnClickListener makes the row
     * clickable again after an earlier tap disabled it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AccountViewHolder) {
            ((AccountViewHolder) holder).bind(getAccount(position), editMode);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(editMode);
        } else if (holder instanceof AddAccountViewHolder) {
            ((AddAccountViewHolder) holder).attachListener();
        } else if (holder instanceof SignInViewHolder) {
            ((SignInViewHolder) holder).attachListener();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        // One tooltip helper, built from the first parent's context, is shared by all holders of
        // this adapter.
        if (tooltipHelper == null) {
            tooltipHelper = new ToolTipPopup(parent.getContext());
        }

        switch (viewType) {
            case ACCOUNT_HEADER:
                return new HeaderViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(LayoutAndViewIds.headerLayout, parent, false));
            case ACCOUNT_ADD:
                return new AddAccountViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(LayoutAndViewIds.addAccountLayout,
                                parent, false), listener);
            case ACCOUNT_PROGRESS:
                return new ProgressViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(LayoutAndViewIds.progressLayout, parent, false));
            case ACCOUNT_SIGNIN:
                return new SignInViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(LayoutAndViewIds.signInLayout,
                                parent, false), listener);
            case ACCOUNT_VIEW:
                return new AccountViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(LayoutAndViewIds.accountItemLayout,
                                        parent, false), listener);
        }

        // Reached only for a view type outside the five codes above.
        throw new IllegalArgumentException("view type not defined");
    }

    /**
     * Row that forwards a tap to onAddAccount and then makes itself unclickable, so repeated taps
     * are ignored until the row is bound again.
     */
    class AddAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AccountsAdapter.AccountActionListener listener;
        private View view;

        AddAccountViewHolder(View itemView, final AccountsAdapter.AccountActionListener listener) {
            super(itemView);
            this.listener = listener;
            this.view = itemView;
        }

        public void attachListener() {
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
            listener.onAddAccount();
            view.setClickable(false);
        }
    }

    /**
     * Same pattern as the add row, forwarding the tap to onSignIn.
     */
    class SignInViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AccountsAdapter.AccountActionListener listener;
        private View view;

        SignInViewHolder(View itemView, AccountsAdapter.AccountActionListener listener) {
            super(itemView);
            this.listener = listener;
            this.view = itemView;
        }


        public void attachListener() {
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
            listener.onSignIn();
            view.setClickable(false);
        }
    }

    /**
     * Static because it needs no adapter state. The title depends only on the edit mode passed to
     * bind, and the non-edit title is formatted with the app label.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.titleText);
        }

        public void bind(final boolean editMode) {
            if (editMode) {
                titleView.setText(itemView.getResources().getString(StringResourceIds.editAccountsHeader));
            } else {
                titleView.setText(itemView.getResources().getString(StringResourceIds.manageAccountsHeader, AccountUtils.getAppLabel(itemView.getContext())));
            }

        }
    }

    /**
     * Row for one account. Its enabled state, used by the switch, the badge and the content
     * descriptions, is hasIdentityCookies() && isActive() on the bound AccountSession. A switch
     * change either goes straight to onAccountAction or passes through a confirmation dialog
     * first.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {
        private final TextView nameView;
        private final TextView emailView;
        private final ImageView avatarView;
        private final ImageView removeBadge;
        private final SwitchCompat toggleSwitch;
        private final TextView selectButton;
        final TextView manageButton;
        private final ImageView signOutButton;
        private final CoordinatorLayout rootLayout;
        private LinearLayout rowLayout;
        /**
         * Set by bind; the Account2 given there is cast to AccountSession, so other
         * implementations throw ClassCastException.
         */
        private AccountSession account;
        AccountsAdapter.AccountActionListener listener;

        protected Context context;

        AccountViewHolder(View view, AccountsAdapter.AccountActionListener listener) {
            super(view);
            context = view.getContext();
            nameView = view.findViewById(ViewIds.nameText);
            emailView = view.findViewById(ViewIds.emailText);
            avatarView = view.findViewById(ViewIds.avatarImage);
            removeBadge = view.findViewById(ViewIds.removeBadgeIcon);
            toggleSwitch = view.findViewById(ViewIds.toggleSwitch);
            selectButton = view.findViewById(ViewIds.selectView);
            manageButton = view.findViewById(ViewIds.manageButton);
            signOutButton = view.findViewById(ViewIds.signOutIcon);
            rootLayout = view.findViewById(ViewIds.rootCoordinator);
            rowLayout = view.findViewById(ViewIds.rowLayout);
            this.listener = listener;
            // The manage and sign-out listeners are set once here; the select button and switch
            // listeners are set on each bind.
            manageButton.setOnClickListener(this);
            signOutButton.setOnClickListener(this);
        }

        private void hideBadgeAndNotify() {
            removeBadge.setVisibility(View.GONE);
            showSnackbar();
        }

        /**
         * Resets the switch to the account's current enabled state after the listener has acted.
         */
        private void refreshToggle() {
            toggleSwitch.setChecked(account.hasIdentityCookies() && account.isActive());
            updateContentDescriptions();
        }

        /**
         * Runs through the callback passed to onAccountAction. Both steps are posted to the main
         * looper, so they run on the UI thread whichever thread runs the callback. For a turn-off,
         * the badge hide and snackbar are queued before the switch refresh.
         */
        private void onToggleResult(boolean enabled) {
            if (!enabled) {
                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_off_success", null);
                Handler handler0 = new Handler(Looper.getMainLooper());
                handler0.post((() -> hideBadgeAndNotify()));
            }
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post((() -> refreshToggle()));
        }

        /**
         * Without a display name, the username goes in the name field and the email field is made
         * INVISIBLE, keeping its space in the layout. Otherwise the name is shown with the
         * username below it.
         */
        private void updateNameAndEmail(Account2 acc) {
            final String username = acc.getUsername();

            updateBadge(username);

            final String name = UiUtils.getDisplayName(acc);
            if (TextUtils.isEmpty(name)) {
                nameView.setText(username);
                updateContentDescriptions();
                emailView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setText(name);
                updateContentDescriptions();
                emailView.setText(username);
                emailView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Disabled rows are drawn at alpha 0.5 instead of 1.0, and the manage button stops taking
         * taps.
         */
        private void updateEnabledState(boolean enabled) {
            nameView.setAlpha(enabled ? 1.0f : 0.5f);
            avatarView.setAlpha(enabled ? 1.0f : 0.5f);
            emailView.setAlpha(enabled ? 1.0f : 0.5f);
            manageButton.setAlpha(enabled ? 1.0f : 0.5f);
            manageButton.setEnabled(enabled);
        }

        /**
         * The badge shows only for an enabled account whose non-empty username equals
         * AccountUtils.getCurrentUsername.
         */
        private void updateBadge(String username) {
            if (account.hasIdentityCookies() && account.isActive() && !TextUtils.isEmpty(username) && username.equals(AccountUtils.getCurrentUsername(context))) {
                removeBadge.setVisibility(View.VISIBLE);
            } else {
                removeBadge.setVisibility(View.GONE);
            }
        }

        /**
         * this.account must be set first, because updateNameAndEmail and the helpers it calls read
         * it. In edit mode the switch and manage button are hidden and the select button is shown.
         * Otherwise an inactive account also shows the sign-out icon, and the row layout is placed
         * at the start of that icon instead of the select button.
         */
        public void bind(Account2 account, boolean editMode) {
            this.account = (AccountSession) account;

            updateNameAndEmail(account);

            ImageLoader.load(AccountHttpClient.getInstance(context).getClient(), context, this.account.getImageUri(), avatarView);
            manageButton.setContentDescription(itemView.getContext().getString(StringResourceIds.manageAccountDescription, account.getUsername()));
            // On a recycled holder the switch listener from an earlier bind is still attached, so
            // this call can reach onCheckedChanged. There the state matches the account's enabled
            // state, so nothing is requested.
            toggleSwitch.setChecked(this.account.hasIdentityCookies() && this.account.isActive());
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowLayout.getLayoutParams();
            if (!editMode) {
                toggleSwitch.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.INVISIBLE);
                manageButton.setVisibility(View.VISIBLE);
                if (this.account.isActive()) {
                    signOutButton.setVisibility(View.GONE);
                    params.addRule(RelativeLayout.START_OF, ViewIds.selectView);
                } else {
                    signOutButton.setVisibility(View.VISIBLE);
                    params.addRule(RelativeLayout.START_OF, ViewIds.signOutIcon);
                }
            } else {
                signOutButton.setVisibility(View.GONE);
                toggleSwitch.setVisibility(View.INVISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                manageButton.setVisibility(View.GONE);
                // Only the first account row bound after entering edit mode shows the tooltip,
                // anchored on its select button.
                if (!confirmationShown) {
                    confirmationShown = true;
                    tooltipHelper.show(selectButton,
                            "Remove", Html.fromHtml(context.getResources().getString(StringResourceIds.removeTooltipMessage)));
                }
                params.addRule(RelativeLayout.START_OF, ViewIds.selectView);
            }

            // Row opacity follows the switch, which was just set from the account.
            updateEnabledState(toggleSwitch.isChecked());
            selectButton.setOnClickListener(this);
            selectButton.setContentDescription(itemView.getContext().getString(StringResourceIds.removeAccountDescription, this.account.getUsername()));
            toggleSwitch.setOnCheckedChangeListener(this);
        }

        /**
         * Telemetry for the start of a toggle is logged before the id check, so it fires for any
         * view this listener is attached to.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
            if (newState) {
                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_on_account_start", null);
            } else {
                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_off_account_start", null);
            }
            if (buttonView.getId() != ViewIds.toggleSwitch) {
                return;
            }

            final Runnable callback = () -> onToggleResult(newState);

            // Acts only when the new switch state differs from the account's enabled state.
            // Programmatic setChecked calls that restore that state, from bind, refreshToggle or
            // the dialog's cancel, pass through here with no effect.
            if (newState != (account.hasIdentityCookies() && account.isActive())) {
                int position = getAdapterPosition();

                // Position 0 is the header and NO_POSITION is -1, so a row without a valid account
                // position reverts the switch. The revert comes back here with the account's own
                // state and does nothing.
                if (position >= 1) {

                    SharedPreferences sharedPref = this.context.getSharedPreferences("phoenix_preferences", Context.MODE_PRIVATE);
                    // The counter starts at 1 and grows with each confirmation dialog shown.
                    // Turning on, or turning off once the counter passes 5, goes straight to the
                    // listener; otherwise the dialog is shown. Example: a stored 5 shows the
                    // dialog and stores 6, so the next turn-off skips it.
                    int counter = sharedPref.getInt("toggle_account_dialog_confirmation_counter", 1);

                    if (counter > 5 || newState) {
                        listener.onAccountAction(position, account, callback);
                    } else {
                        showConfirmDialog(position, callback);
                        sharedPref.edit().putInt("toggle_account_dialog_confirmation_counter", counter + 1).apply();
                    }
                    // Row opacity follows the new state at once, even while the dialog is still
                    // open; cancelling restores it.
                    updateEnabledState(newState);
                } else {
                    toggleSwitch.setChecked(!newState);
                }
            }
        }

        /**
         * The select button reports its current adapter position and dismisses the tooltip; a row
         * no longer in the adapter (NO_POSITION) is ignored.
         */
        @Override
        public void onClick(View view) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
            if (view == selectButton) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onRemoveAccountRequested(getAdapterPosition(),
                            account);
                    tooltipHelper.dismiss();
                }
            } else if (view == manageButton) {
                listener.onViewAccount(account);
            } else if (view == signOutButton) {
                listener.onRemoveAccount(account.getUsername());
            }
        }

        /**
         * Attached to this row's coordinator layout, with the custom snackbar background.
         */
        void showSnackbar() {
            Snackbar snackbar = Snackbar.make(
                    rootLayout, StringResourceIds.accountDisabledMessage, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackground(itemView.getContext().getResources().getDrawable(PhoenixResourceIds.snackbarBackground));
            snackbar.show();
        }

        /**
         * Both button handlers cast the holder's context to ManageAccountsActivity, so these rows
         * must be inflated in that activity. Confirm forwards the pending action. Cancel turns the
         * switch back on and logs a cancel event. Neither does anything once the activity is
         * finishing. Back press and outside taps cannot close the dialog.
         */
        void showConfirmDialog(int position, final Runnable callback) {
            final Dialog dialog = new Dialog(context);
            String title = context.getResources().getString(
                    StringResourceIds.toggleOffDialogTitle
            );
            String message = context.getResources().getString(
                    StringResourceIds.toggleOffDialogMessage
            );
            String confirmText = context.getResources().getString(
                    StringResourceIds.toggleOffDialogConfirm
            );
            String cancelText = context.getResources().getString(
                    StringResourceIds.cancel
            );

            DialogUtils.setupTextDialog(dialog, title, message,
                    confirmText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
                            if (!((ManageAccountsActivity) (context)).isFinishing()) {
                                dialog.dismiss();
                                listener.onAccountAction(position, account, callback);
                            }
                        }
                    },
                    cancelText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
                            if (!((ManageAccountsActivity) (context)).isFinishing()) {
                                dialog.dismiss();
                                toggleSwitch.setChecked(true);
                                updateEnabledState(toggleSwitch.isChecked());
                                Telemetry.getInstance().logEvent("phnx_manage_accounts_toggle_off_cancel", null);
                            }
                        }
                    }
            );
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * The switch description names the username, and the row description is the username
         * followed by the enabled or disabled text.
         */
        void updateContentDescriptions() {
            String username = account.getUsername();
            toggleSwitch.setContentDescription(itemView.getContext().getString(StringResourceIds.toggleAccountDescription, username));
            if(account.hasIdentityCookies() && account.isActive()) {
                itemView.setContentDescription(username + " " + itemView.getContext().getString(StringResourceIds.accountEnabledDescription));
            } else {
                itemView.setContentDescription(username + " " + itemView.getContext().getString(StringResourceIds.accountDisabledDescription));
            }
        }
    }

    /**
     * Holder for the progress row; onBindViewHolder leaves it unbound.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }
}
