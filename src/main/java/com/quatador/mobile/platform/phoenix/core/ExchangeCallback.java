/*
 * Completes an identity credential exchange for its AccountSession. On success it clears the
 * in-progress flag, stores the identity result and device secret, then runs and empties the queued
 * exchange callbacks under the list lock. A -21 failure on a deduplicated exchange first refreshes
 * credentials through refreshCredentials and ExchangeRetryCallback; other failures, and any
 * failure of a non-deduplicated exchange, go to failExchange without invalidating the device
 * session.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import java.util.List;

class ExchangeCallback implements AuthHelper.TokenResponseCallback {
    final boolean dedupe;
    final Context context;
    final Telemetry telemetry;
    final AccountSession owner;

    ExchangeCallback(AccountSession owner, Context context, Telemetry telemetry, boolean dedupe) {
        this.owner = owner;
        this.context = context;
        this.telemetry = telemetry;
        this.dedupe = dedupe;
    }

    @Override
    public void onSuccess(TokenData token) {
        AuthManager authMgr = (AuthManager) AuthManager.getInstance(context);
        owner.exchangeInProgress.set(false);
        telemetry.logEvent("phnx_exchange_identity_credentials_success", null);
        owner.applyIdentityResult(token);
        authMgr.setDeviceSecret(owner,token.deviceSecret);
        synchronized (AccountSession.getExchangeCallbacks(owner)) {
            for (SuccessCallback c : (List<SuccessCallback>) AccountSession.getExchangeCallbacks(owner)) {
                c.onSuccess();
            }
            AccountSession.getExchangeCallbacks(owner).clear();
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // A retry runs with dedupe false, so its own failure cannot start another retry.
        if (dedupe) {
            if (errorCode == -21) {
                // Refresh id token which was rejected and then retry with new id token
                owner.refreshCredentials(context, new ExchangeRetryCallback(this, errorCode), false);
            } else {
                owner.failExchange(errorCode, telemetry, false);
            }
        } else {
            owner.failExchange(errorCode, telemetry, false);
        }
    }
}
