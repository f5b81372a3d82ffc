/*
 * Hands broadcasts with either of the two auth yes/no actions to AccountKeyAuthService as queued
 * work, retargeting the intent to that service first; all other actions are ignored.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.yahoo.android.account.auth.yes".equals(intent.getAction())
                || "com.yahoo.android.account.auth.no".equals(intent.getAction())) {
            intent.setClass(context, AccountKeyAuthService.class);
            AccountKeyAuthService.enqueueWork(context, intent);
        }
    }
}
