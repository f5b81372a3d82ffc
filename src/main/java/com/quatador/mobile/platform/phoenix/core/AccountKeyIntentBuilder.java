package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Helper class to start AccountKeyActivity
 */

public class AccountKeyIntentBuilder extends ComponentIntentBase {

    private String userName;
    private Intent intent = new Intent();

    /**
     * Rejects a null or empty user name up front, so every intent built here carries a non-empty
     * "userName" extra.
     */
    public AccountKeyIntentBuilder(String userName) {
        if (TextUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Username cannot be null or empty");
        }
        this.userName = userName;
    }

    /**
     * Build an intent to launch {@code AccountKeyActivity} for the user name given to this builder
     *
     * @param mContext Application context
     *
     * @return an intent to launch {@code AccountKeyActivity}
     * @throws PhoenixException if the account key module is missing
     */
    public Intent buildIntent(final Context mContext) {
        // The activity is looked up by name at run time. If its module is not present,
        // ClassNotFoundException is turned into a PhoenixException.
        try {
            setClassByName(mContext, intent, "com.quatador.mobile.platform.phoenix.core.AccountKeyActivity");
            intent.putExtra("userName", userName);
        } catch (ClassNotFoundException ex) {
            throw new PhoenixException(PhoenixException.ExceptionType.YAK_MODULE_MISSING, PhoenixException.ReadMeSection.YAK_MODULE_SECTION);
        }
        return intent;
    }
}
