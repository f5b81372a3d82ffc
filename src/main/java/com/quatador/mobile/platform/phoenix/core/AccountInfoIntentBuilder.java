package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class AccountInfoIntentBuilder {

    private Intent intent;
    private String username;

    /**
     * Create intent builder for generating the AccountInfo activity intent.
     * @param username account username
     * @throws IllegalArgumentException if username is null or empty
     */
    public AccountInfoIntentBuilder(String username) {
        intent = new Intent();
        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Username cannot be null or empty");
        }
        this.username = username;
    }

    /**
     * Returns the same Intent instance on every call, so later changes to it affect earlier
     * results.
     */
    public Intent build(Context context) {
        intent.setClass(context, AccountInfoActivity.class);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core_account_user_name", username);
        return intent;
    }
}
