/*
 * Reconciles the cookie carried by an ordered broadcast with the one AuthManager holds. onReceive
 * reads the cookie name and value from the result extras, hands the matching name to
 * handleAccountCookie, and writes the extras back as the result.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AccountDataReceiver extends BroadcastReceiver {
    // Adopts a differing cookie from the broadcast, or hands back the stored one when none was sent.
    void handleAccountCookie(Context context, Bundle bundle, String cookieValue) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        String cookieString = authManager.getCookieString();
        // If the values are equal, or both are empty, neither the stored cookie nor the bundle is
        // changed.
        if (!TextUtils.isEmpty(cookieValue) && !cookieValue.equals(cookieString)) {
            authManager.handleFsCookie(cookieValue, false);
        } else if (TextUtils.isEmpty(cookieValue) && !TextUtils.isEmpty(cookieString)) {
            bundle.putString("fsc", cookieString);
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Passing true creates an empty bundle when the broadcast has none, so resultExtras is
        // never null.
        Bundle resultExtras = getResultExtras(true);
        if ("com.yahoo.android.account.cookie".equals(intent.getAction())) {
            String cookieName = resultExtras.getString("cn");
            if (TextUtils.isEmpty(cookieName)) {
                // An empty name returns before setResultExtras. Any other action or cookie name
                // still writes the extras back.
                return;
            }
            if ("fsc".equals(cookieName)) {
                handleAccountCookie(context, resultExtras, resultExtras.getString("cv"));
            }
        }
        setResultExtras(resultExtras);
    }
}
