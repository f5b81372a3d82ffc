package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Builder with prompt "login". resolveIntent may return the account picker, whereas buildIntent
 * always targets AuthActivity and throws if server config is incomplete.
 */
public class SignInIntentBuilder extends AuthIntentBuilder {

    public SignInIntentBuilder(){
        super();
        this.prompt = "login";
    }

    /**
     * Resolves the appropriate sign-in intent based on available accounts and prompt type.
     *
     * @param context The application context
     * @return An Intent configured for sign-in
     */
    @Override
    public Intent resolveIntent(Context context) {
        return super.resolveIntent(context);
    }

    Intent buildIntent(Context context) {
        return buildAuthIntent(context);
    }

    /**
     * Sent to AuthActivity as the launched_sign_in_from_setting boolean extra.
     */
    SignInIntentBuilder setSignInFromSettings() {
        this.signInFromSettings = true;
        return this;
    }

    /**
     * You can set the extra parameters by calling setCustomQueryParams() on builder.
     *
     * @param customQueryParams A Map of key-value pair custom query params
     */
    public SignInIntentBuilder setCustomQueryParams(Map<String, String> customQueryParams) {
        // Stored by reference. buildAuthIntent later writes login_hint, specId and prompt into
        // this map.
        this.customQueryParams = customQueryParams;
        return this;
    }

    /**
     * Sets a login hint that is passed to the sign-in flow.
     *
     * @param loginHint The login hint
     */
    public SignInIntentBuilder setLoginHint(String loginHint) {
        this.loginHint = loginHint;
        return this;
    }

    /**
     *you can set the specId by calling setSpecId() on builder
     * @param specId passed to the sign-in flow and the account picker
     */

    public SignInIntentBuilder setSpecId(String specId) {
        this.specId = specId;
        return this;
    }
}
