package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Builder with prompt "create". buildIntent always targets AuthActivity, never the account picker,
 * and throws if server config is incomplete.
 */
public class CreateAccountIntentBuilder extends AuthIntentBuilder{

    public CreateAccountIntentBuilder () {
        super();
        this.prompt = "create";
    }

    Intent buildIntent(Context context){
        return buildAuthIntent(context);
    }

    /**
     * You can set the extra parameters by calling setCustomQueryParams() on builder.
     *
     * @param customQueryParams A Map of key-value pair custom query params
     */
    CreateAccountIntentBuilder setCustomQueryParams(HashMap<String, String> customQueryParams) {
        this.customQueryParams = customQueryParams;
        return this;
    }

    /**
     *You can set the specId by calling setSpecId() on builder
     * @param specId passed to the sign-up flow
     */
    public CreateAccountIntentBuilder setSpecId(String specId) {
        this.specId = specId;
        return this;
    }
}
