package com.quatador.mobile.platform.phoenix.core;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.text.TextUtils;

import res.R;

/**
 * Watches which installed package owns the account type's authenticator. When the owner changes
 * (the app that held the accounts was removed), the change stays in progress until accounts of
 * the type exist again.
 */
final class AuthenticatorMonitor {
    private static final String KEY_OWNER = "phnx_authenticator_package";
    private static volatile boolean changed;

    private AuthenticatorMonitor() {
    }

    static void checkAuthenticator(Context context) {
        String type = context.getString(R.string.auth_account_type);
        String owner = null;
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (type.equals(description.type)) {
                owner = description.packageName;
            }
        }
        String last = AuthUtils.AppLockPrefs.getPhoenixString(context, KEY_OWNER);
        if (owner != null && !owner.equals(last)) {
            changed = !TextUtils.isEmpty(last);
            AuthUtils.AppLockPrefs.putPhoenixString(context, KEY_OWNER, owner);
        }
    }

    static boolean isInProgress() {
        return changed;
    }

    static boolean hasChangedAuthenticatorWithNoAccounts(Context context) {
        if (!changed) {
            return false;
        }
        String type = context.getString(R.string.auth_account_type);
        if (AccountManager.get(context).getAccountsByType(type).length > 0) {
            changed = false;
            return false;
        }
        return true;
    }
}
