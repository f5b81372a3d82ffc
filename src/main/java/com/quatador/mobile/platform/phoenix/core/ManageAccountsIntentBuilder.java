package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

public class ManageAccountsIntentBuilder {

    private Intent intent = new Intent();

    /**
     * Build an intent to launch ManageAccountsActivity with the parameters set on this builder
     *
     * @param mContext Application context
     * @return an intent to launch {@code ManageAccountsActivity}
     */
    public Intent buildIntent(final Context mContext) {
        // Always sets "internal_launch_gate" to true. One Intent is reused, so extras added by
        // withDismissOnNewAccount persist across buildIntent calls.
        intent.setClass(mContext, ManageAccountsActivity.class);
        intent.putExtra("internal_launch_gate", true);
        return intent;
    }

    /**
     * Set a flag which will finish the activity when user returns from adding a new account
     * @return this ManageAccountsIntentBuilder object
     */
    public ManageAccountsIntentBuilder withDismissOnNewAccount() {
        intent.putExtra("dismiss_when_new_account_added", true);
        return this;
    }
}
