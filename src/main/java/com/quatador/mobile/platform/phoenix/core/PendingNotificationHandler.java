/*
 * On app foreground, unless an AccountKeyNotificationActivity is in front, handles the pending
 * notification of the first active account that has one, at most one account per call. Handling
 * parses the stored JSON and clears the entry if it has expired. Otherwise it runs a
 * CheckYakStatusTask on the "push" channel with the parsed info.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.List;

/**
 * Handles a pending notification left on the first active account that has one.
 */
public class PendingNotificationHandler implements ActivityLifecycleListener.Callback {

    @Override
    public void onAppForeground(Context context) {
        // skip while the account key notification screen is in front
        final AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        final Activity currentActivity = authManager.getActivityTracker().getActivity();
        if (currentActivity instanceof AccountKeyNotificationActivity) {
            return;
        }

        // Iterates over a copy of the store's accounts, so changes to the store during handling do
        // not affect this loop.
        List<Account2> allAccounts = new java.util.ArrayList<>(AuthManager.getInstance(context).getAllAccounts());
        for (Account2 account : allAccounts) {
            final String pendingNotification = ((AccountSession) account).getPendingNotification();
            if (account.isActive() && !TextUtils.isEmpty(pendingNotification)) {
                handlePendingNotification(context, account);
                break;
            }
        }
    }

    /**
     * Each call builds a new task, set to the "push" channel.
     */
    CheckYakStatusTask createCheckYakTask(Context ctx) {
        CheckYakStatusTask task = new CheckYakStatusTask(ctx);
        task.setChannel("push");
        return task;
    }

    void handlePendingNotification(Context context, Account2 account) {

        AccountSession accountSession = (AccountSession) account;
        final String pendingNotification = accountSession.getPendingNotification();

        // Checked again here because this method can be called without the loop's filter.
        if (TextUtils.isEmpty(pendingNotification)) {
            return;
        }

        AuthNotificationInfo info;
        try {
            info = AuthNotificationInfo.parseAuthInfo(pendingNotification);
        } catch (JSONException e) {
            return;
        }

        // An expired entry is cleared, so later foregrounds move on to the next account with a
        // pending notification.
        if (AuthNotificationHelper.isExpired(info.getExpiryTime())) {
            accountSession.clearPendingNotification();
            return;
        }

        CheckYakStatusTask checkYakStatusTask = createCheckYakTask(context);
        checkYakStatusTask.execute(info);
    }
}
