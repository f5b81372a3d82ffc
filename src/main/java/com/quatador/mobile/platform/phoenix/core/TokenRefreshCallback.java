/*
 * On success it marks the device session valid and records the refresh time in milliseconds, which
 * isRefreshThrottled compares against. It then stores the tokens, passes a non-empty device secret
 * to AuthManager and resolves the queued refresh callbacks. A -21 failure falls back to
 * refreshCredentialsOnce with RefreshRetryCallback, while other codes fail the callbacks with
 * logout false, leaving the device session valid.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.text.TextUtils;

/**
 * Completes a refresh started by AccountSession.refreshToken.
 */
class TokenRefreshCallback implements AuthHelper.TokenResponseCallback {
    final Context context;
    final String source;
    final AccountSession owner;

    TokenRefreshCallback(AccountSession owner, Context context, String source) {
        this.owner = owner;
        this.context = context;
        this.source = source;
    }

    @Override
    public void onSuccess(TokenData token) {
        AuthManager authMgr = (AuthManager) AuthManager.getInstance(context);
        owner.setDeviceSessionValid(true);
        owner.setAppTokenRefreshTime(System.currentTimeMillis());
        owner.applyTokens(token);
        if(!TextUtils.isEmpty(token.deviceSecret)) {
            authMgr.setDeviceSecret(owner, token.deviceSecret);
        }

        owner.succeedRefresh(source);
    }

    @Override
    public void onFailure(int errorCode) {
        if (errorCode == -21) {
            // get new credentials from the identity token instead
            owner.refreshCredentialsOnce(context, new RefreshRetryCallback(this));
        } else {
            owner.failRefresh(errorCode, source, false);
        }
    }
}
